package app.core;

import android.graphics.drawable.Drawable;

/** An app listed on the Explore tab: its store page and icon. */
public class ExploreAppItem {
    public String name;
    public String description;
    /**
     * Opened as a VIEW intent when the row is tapped.
     */
    public String url;
    public Drawable icon;
}
