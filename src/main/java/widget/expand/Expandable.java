package widget.expand;

/**
 * 可展开的视图（实现者须是 View），由 ExpandableHelper 保存和恢复其展开状态。
 */
public interface Expandable {
}
