package activity;

/**
 * The click a gesture sends to a controlled computer (ControlledDeviceActivity's spinners).
 * Each constant carries a text label in mLabel.
 */
public enum ClickType {
    LEFT_CLICK("left-click"),
    RIGHT_CLICK("right-click"),
    MID_CLICK("mid-click"),
    SCROLL_DOWN("scroll-down"),
    SCROLL_UP("scroll-up");

    public String mLabel;

    ClickType(String label) {
        mLabel = label;
    }
}
