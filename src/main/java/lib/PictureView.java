/*
 * Board-rules subclass that holds a picture and passes size, output, browsing, item and error
 * traffic to a TaskCallback backend. Every rule query it overrides answers false and every
 * lifecycle hook does nothing, so subclasses override only what they need besides resize and
 * render. Each method that forwards to the backend assumes setBackend was called first; setPicture
 * is the only one that checks for null.
 */
package lib;

import java.io.FilenameFilter;

public abstract class PictureView extends BoardRules {
    private PictureLoader picture;
    /**
     * Public, so it can be set directly as well as through setBackend.
     */
    public TaskCallback backend;

    protected abstract void resize(int width, int height);

    protected abstract void render(Canvas canvas, boolean full);

    @Override
    protected boolean supportsFlag(int flags) {
        return false;
    }

    @Override
    protected boolean supportsMode(int flags) {
        return false;
    }

    @Override
    protected boolean supportsFlags(int x, boolean y, boolean z) {
        return false;
    }

    @Override
    protected boolean isInside(int p1, int p2, int p3) {
        return false;
    }

    @Override
    protected boolean isValid(int p1, int p2) {
        return false;
    }

    @Override
    protected boolean canMove(int p1, int p2, int p3) {
        return false;
    }

    @Override
    protected boolean canJump(int p1, int p2, int p3) {
        return false;
    }

    @Override
    protected boolean canMoveTo(int fromX, int fromY, int toX, int toY) {
        return false;
    }

    /**
     * Default event handler that reports every event as not handled.
     */
    protected boolean dispatchEvent(boolean p1, int p2, Object p3, int p4, int p5, int p6, int p7) {
        return false;
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onReset() {
    }

    protected void onFinish() {
    }

    public PictureLoader getPicture() {
        return this.picture;
    }

    /**
     * Stores the picture, then cancels the backend when one is set, and returns this for chaining.
     */
    public PictureView setPicture(PictureLoader img) {
        this.picture = img;
        if (this.backend != null)
            this.backend.cancel();
        return this;
    }

    /**
     * Returns the backend's getOutput, whereas this class's getOutput returns the backend's
     * getResult.
     */
    public Canvas2 getSource() {
        return this.backend.getOutput();
    }

    /**
     * Passes all arguments unchanged to the backend's processFiles.
     */
    public void browse(String dir, String pattern, String title, int type, FilenameFilter filter, EventListener listener, Object tag) {
        backend.processFiles(dir, pattern, title, type, filter, listener, tag);
    }

    public void setBackend(TaskCallback tb) {
        this.backend = tb;
    }

    public int getWidth() {
        TaskCallback tb = this.backend;
        return tb.getWidth2();
    }

    public int getHeight() {
        TaskCallback tb = this.backend;
        return tb.getHeight2();
    }

    public Canvas2 getOutput() {
        TaskCallback tb = this.backend;
        return tb.getResult();
    }

    public void refresh() {
        this.backend.start();
    }

    /**
     * Returns whatever value the backend's getValueAt gives for these arguments.
     */
    public final int request(int a, Object p2) {
        return backend.getValueAt(a, p2);
    }

    public final void send(Object p1) {
        backend.onItem(p1);
    }

    public final void reportError(Throwable p1) {
        backend.onError(p1);
    }
}
