/*
 * Holds the expanded flag and the expanded component id for a view that implements Expandable, and
 * copies both to and from a Bundle. restoreState reads the keys that saveState writes. When the
 * restored flag is true, it calls notifyParentOfChange so a CoordinatorLayout parent updates the
 * views that depend on the host.
 */
package widget.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableHelper {
    public final View host;
    public boolean expanded = false;
    public int expandedComponentId = 0;

    /**
     * The cast requires the Expandable to be a View; any other type throws ClassCastException
     * here.
     */
    public ExpandableHelper(Expandable expandable) {
        super();
        host = (View) expandable;
    }

    public final void notifyParentOfChange() {
        //  Only a CoordinatorLayout parent is told about the change.
        final ViewParent parent = host.getParent();
        if (parent instanceof CoordinatorLayout) {
            final CoordinatorLayout layout = (CoordinatorLayout) parent;
            layout.dispatchDependentViewsChanged(host);
        }
    }

    public void restoreState(Bundle bundle) {
        expanded = bundle.getBoolean("expanded", false);
        // Missing keys fall back to false and 0, so an empty bundle leaves the helper collapsed
        // and skips the parent notification.
        expandedComponentId = bundle.getInt("expandedComponentIdHint", 0);

        if (expanded) {
            //  If the bundle indicates we're expanded we notify our parent.
            notifyParentOfChange();
        }
    }

    public Bundle saveState() {
        final Bundle expandedBundle = new Bundle();
        expandedBundle.putBoolean("expanded", expanded);
        expandedBundle.putInt("expandedComponentIdHint", expandedComponentId);
        return expandedBundle;
    }

    public int getExpandedComponentId() {
        return expandedComponentId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpandedComponentId(int id) {
        this.expandedComponentId = id;
    }
}
