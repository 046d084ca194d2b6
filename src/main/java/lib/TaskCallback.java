/*
 * Declares fourteen methods an implementer must supply: size and count getters, two Canvas2
 * accessors, lifecycle hooks, callbacks for items, events and errors, and a file-processing entry
 * point taking a FilenameFilter.
 */
package lib;

import java.io.FilenameFilter;

public interface TaskCallback {
    int getWidth2();
    int getHeight2();
    void processFiles(String url, String name, String prefix, int minSize, FilenameFilter filter, EventListener listener, Object state);
    String getName();
    void start();
    Canvas2 getResult();
    Canvas2 getOutput();
    void finish();
    void onItem(Object item);
    int getCount();
    void onEvent(EventHandler handler, Object data);
    void onError(Throwable error);
    void cancel();
    int getValueAt(int index, Object obj);
}
