package app.core;

/** Something to do when what a screen shows has changed (e.g. the users). */
public interface ActionCallback {
    /**
     * Takes no arguments: the implementer reads the changed state itself.
     */
    void perform();
}
