package ui.layout;

public final class LayoutIds {

	/**
	 * Assigned once when the class loads and never changed afterwards.
	 */
	public final static int layoutId;

	static {
		// Raw resource id
		layoutId = 2130903100;
	}
}
