/*
 * Runs background jobs on a worker thread and keeps them in three collections: pending
 * (trashQueue), finished (doneQueue), and failed together with their exception (failedQueue).
 * enqueue and loadJobs write or read a job file in the job directory under the temp directory,
 * then append the job to the pending collection. run takes the head of that collection, executes
 * it and moves it to finished or failed. Each of these steps updates the host panel's menu button
 * text or colour. showJobs builds a popup listing every collection, and onEvent handles the
 * buttons on its rows.
 */
package lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/** Worker that runs queued jobs and lists their state in a popup. */
public class JobQueue extends StoppableTask implements EventListener {

    /**
     * Static, so ids keep increasing across instances; enqueue still skips any id whose file
     * already exists.
     */
    private static AtomicInteger nextJobId = new AtomicInteger(0);
    private final LinkedBag trashQueue;
    private final Deque2 doneQueue;
    private final EntryChain failedQueue;
    final ActionDispatcher owner;
    public final StatusPanel host;

    /**
     * Read from the "app" section of ConfigStore, with "temp" as the default.
     */
    private static String tempDirectoryName() {
        return (String) ConfigStore.getOrDefault("app", "temp_directory", "temp");
    }

    /**
     * Tries the configured name relative to the working directory first, then the same name under
     * ConfigStore.getDirectory(). The mkdirs results are ignored and only canWrite decides. It
     * throws when neither directory is writable or when free space is below 10485760 bytes (10
     * MiB), giving the absolute path plus a string-table message.
     */
    public static File getTempDir(StringTable st) {
        File dir = new File(tempDirectoryName());
        dir.mkdirs();
        if (!dir.canWrite()) {
            dir = new File(ConfigStore.getDirectory(), tempDirectoryName());
            dir.mkdirs();
        }
        if (!dir.canWrite()) {
            throw new UnsupportedOperationException(dir.getAbsolutePath() + "\n"
                    + st.getString(1000015, null));
        }
        if (dir.getFreeSpace() < 10485760L) {
            throw new UnsupportedOperationException(dir.getAbsolutePath() + "\n"
                    + st.getString(1000016, null));
        }
        return dir;
    }

    public static String getTempPath(StringTable st, String name) {
        return FileUtils.join(new String[] { getTempDir(st).getAbsolutePath(), name });
    }

    /**
     * Deletes only entries whose names end in ".temp"; other files and the job subdirectory are
     * left, and each delete result is ignored.
     */
    public static void clearTempFiles(StringTable st) {
        File[] nodes = getTempDir(st).listFiles();
        for (File node : nodes) {
            if (node.getName().endsWith(".temp")) {
                node.delete();
            }
        }
    }

    public JobQueue(ActionDispatcher disp, StatusPanel pane) {
        trashQueue = new WorkDeque(true, Integer.MAX_VALUE);
        doneQueue = new QueueStore(true, 0);
        failedQueue = new EntryChain((byte) 0);
        owner = disp;
        host = pane;
    }

    static final File getJobDir(StringTable st) {
        return new File(getTempDir(st), "job");
    }

    /**
     * Adds a label line, then a row holding progress, the end time when it is not negative, an
     * optional toggle, an optional action button and an info button. The info button's tag is the
     * pair {job, omittedDetail}, which onEvent's case 1223 reads as a path.
     */
    private void addJobRow(PopupMenu menu, Job entry, ActionDispatcher disp,
            int dragFlag, boolean wasDropped,
            int iconCode, String iconPath, int titleKey,
            int statusKey, String statusLabel, String omittedDetail) {
        Container rowBoard = new FocusContainer();
        menu.add(new TextLabel().setTextAndRefresh(entry.label, true, true), -1);
        menu.add(rowBoard, -1);
        rowBoard.layout = new FlexLayout((byte) 1);
        rowBoard.add(
                new SliderNumber()
                        .setValueNow((long) entry.getProgress())
                        .setVisibleAndRefresh(false, false, false),
                -1);
        if (entry.getEndTime() >= 0) {
            rowBoard.add(
                    new SliderNumber()
                            .setValueNow((long) entry.getEndTime())
                            .setVisibleAndRefresh(false, false, false),
                    -1);
        }
        // dragFlag also serves as the toggle's command id; showJobs passes 1021 for pending jobs
        // and -1 otherwise, so only pending rows get a pause/resume toggle.
        if (dragFlag > 0) {
            ((Button) FontLoader.addToggleButton(this, disp.resources,
                    "play-circled.png", rowBoard,
                    "pause-circled.png", wasDropped, dragFlag)).tag = entry;
        }
        // iconCode becomes the button's command id: 1202 on failed rows, 1201 on finished rows,
        // 1204 on pending rows, and onEvent switches on these values.
        if (iconCode > 0) {
            Button iconBtn;
            (iconBtn = FontLoader.addButton(this, disp.resources,
                    iconPath, rowBoard, iconCode)).tag = entry;
            iconBtn.setToolTip(disp.resources.getString(titleKey, null));
        }
        Button button = FontLoader.addButton(this, disp.resources,
                "info.png", rowBoard, statusKey);
        Object titleText = new Object[] { entry, omittedDetail };
        button.tag = titleText;
        button.setToolTip(statusLabel);
    }

    /**
     * Clears the busy colour first, then adds rows in the order failed, finished, pending. A
     * divider and a close button are always appended at the end.
     */
    public final void showJobs(BaseWidget anchor) {
        setBusy(false);
        PopupMenu menu;
        (menu = new PopupMenu()).layout = new FlexLayout((byte) 18);
        // Failed rows get statusKey 1206, which onEvent ignores, and a null second element in the
        // info tag.
        for (KeyValue s : (Iterable<KeyValue>) failedQueue.entries()) {
            addJobRow(menu, (Job) s.key, owner,
                    -1, false, 1202, "no.png", 1214, 1206,
                    owner.resources.getString(1205, null) + ": "
                            + FontLoader.describeError((Throwable) s.value),
                    null);
        }
        for (Job t : (Iterable<Job>) doneQueue.elements()) {
            addJobRow(menu, t, owner, -1, false, 1201, "yes.png",
                    1214, 1223,
                    owner.resources.getString(1206, null) + " "
                            + Bytes.format(t.size) + '\n' + t.getDetails(),
                    t.getDetails());
        }
        for (Job task : (Iterable<Job>) trashQueue.elements()) {
            addJobRow(menu, task, owner, 1021, !task.retained,
                    1204, "trash.png", 1204, 1223,
                    owner.resources.getString(1206, null) + " "
                            + Bytes.format(task.size) + '\n' + task.summary,
                    task.summary);
        }
        // Counted before the divider and close button are added, so zero means all three
        // collections were empty.
        if (menu.childCount() == 0) {
            menu.add(new CheckTextBoxButton()
                    .setTextAndRefresh(owner.resources.getString(1022, null), true, true), -1);
        }
        menu.add(new DividerLine(1), -1);
        TextButton confirmBtn;
        (confirmBtn = new TextButton()).setAlignment(2);
        confirmBtn.setTextAndRefresh(owner.resources.getString(1203, null), true, true);
        confirmBtn.setListener(new CompletionCallback(menu), null);
        menu.add(confirmBtn, -1);
        menu.showAt(anchor, -1, 0, true);
    }

    /**
     * Busy is set by failJob and cleared each time showJobs opens the list.
     */
    private void setBusy(boolean busy) {
        if (busy) {
            host.getMenuButton().style
                    .setBaseColors(1193046, -65536);
            return;
        }
        host.getMenuButton().style
                .setBaseColors(1193046, 0);
    }

    /**
     * The count shown is the size read before the offer plus one, so it matches the pending
     * collection after the job is appended.
     */
    private void removeJob(Job entry) {
        int sz = trashQueue.size();
        trashQueue.offer(entry);
        host.getMenuButton()
                .setTextAndRefresh(Integer.toString(sz + 1), true, true);
        FontLoader.startBlinkThread(host.getMenuButton());
    }

    /**
     * Records the job with its cause, deletes its output file and shows the pending count. A
     * failure while updating the text is logged at level 6, so the busy colour is still set.
     */
    private void failJob(Job entry, Exception cause) {
        failedQueue.put2(entry, cause);
        entry.outputFile.delete();
        try {
            host.getMenuButton()
                    .setTextAndRefresh(Integer.toString(trashQueue.size()), true, true);
        } catch (Exception e) {
            Log.log((byte) 6, e);
        }
        setBusy(true);
    }

    /**
     * Creates the job through its no-arg constructor and writes the header: version major,
     * timestamp, label, summary and class name, then the job's own arguments. loadJobs reads the
     * same fields in the same order, so the two must change together. Any throwable is rethrown
     * unchecked through sneakyThrow.
     */
    public final void enqueue(Class<?> cls, String label, Object... args) {
        try {
            Job entry = (Job) cls.newInstance();
            int id;
            File f;
            // Example: if the counter is at 4 and 5.job already exists, the loop tries 5, then 6,
            // and uses 6.
            do {
                id = nextJobId.incrementAndGet();
                f = new File(getJobDir(owner.resources),
                        new StringBuilder(String.valueOf(String.valueOf(id)))
                                .append(".job")
                                .toString());
            } while (f.exists());
            long ts = System.currentTimeMillis();
            Job.initialize(entry, id, ts, label,
                    owner.fileOps.projectFile.getAbsolutePath(), f);
            ValueWriter out;
            (out = new ValueWriter(new BufferedOutputStream(
                    new FileOutputStream(f))))
                    .writeInt(AppSupport.getVersionMajor());
            out.writeLong(ts);
            out.writeString(entry.label);
            out.writeString(entry.summary);
            out.writeString(cls.getName());
            entry.writeArgs(out, args);
            // Closing the underlying stream flushes the buffered output; the job is queued only
            // after its file is complete.
            out.delegate.close();
            removeJob(entry);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Each pass reads the head without removing it; nextValue removes it only when it moves to
     * finished or failed. If execute returns false, the job stays at the head and is tried again
     * on the next pass. The configured delay (default 1000 ms) is applied only after a success.
     * InterruptedException leaves the loop and re-sets the thread's interrupt flag; any other
     * exception fails the current job and the loop continues.
     */
    @Override
    public void run() {
        try {
            if (false) {
                throw (InterruptedException) null;
            }
            StringTable st = owner.resources;
            long delay = ((Integer) ConfigStore.getOrDefault("app", "job_sleep_milliseconds", 1000))
                    .intValue();
            while (isStarted()) {
                Job entry = (Job) trashQueue.getAt(0L);
                trashQueue.contains3(entry);
                try {
                    if (!entry.valid) {
                        failJob((Job) trashQueue.nextValue(),
                                new InterruptedException(st.getString(1204, null)));
                    } else if (entry.execute(st)) {
                        // valid is checked again after execute; if it has become false, the job is
                        // failed with message 1204 instead of being completed.
                        if (entry.valid) {
                            doneQueue.offer((Job) trashQueue.nextValue());
                            entry.outputFile.delete();
                            host.getMenuButton()
                                    .setTextAndRefresh(Integer.toString(trashQueue.size()), true, true);
                            FontLoader.startBlinkThread(host.getMenuButton());
                            Thread.sleep(delay);
                        } else {
                            failJob((Job) trashQueue.nextValue(),
                                    new InterruptedException(st.getString(1204, null)));
                        }
                    }
                } catch (InterruptedException ie) {
                    throw ie;
                } catch (IOException ioe) {
                    Log.log((byte) 4, FontLoader.describeError(ioe));
                    failJob((Job) trashQueue.nextValue(), ioe);
                } catch (Exception ex) {
                    Log.log((byte) 4, ex);
                    failJob((Job) trashQueue.nextValue(), ex);
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final String getThreadName() {
        return JobQueue.class.getName();
    }

    /**
     * The popup is taken as the ancestor two levels above the button, matching addJobRow, which
     * puts buttons in a row inside the menu. Case 1021 resumes or pauses the job depending on the
     * toggle's state. Cases 1201 and 1202 act on the finished or failed collection and return
     * right after closing the menu. Case 1223 sends request 3 with the parent directory of the
     * tag's path. Unknown ids throw.
     */
    @Override
    public final void onEvent(int cmdId, Object src, Object data) {
        Button btn = (Button) src;
        Integer cmd = (Integer) data;
        PopupMenu menu = (PopupMenu) ViewHelper
                .getAncestor(btn, 2);
        switch (cmd) {
            case 1021:
                if (((Toggleable) btn).isEnabled()) {
                    ((Job) btn.tag).resume();
                } else {
                    ((Job) btn.tag).pause();
                }
                break;
            case 1201:
                doneQueue.contains((Job) btn.tag);
                menu.close2(false);
                return;
            case 1202:
                failedQueue.remove((Job) btn.tag);
                menu.close2(false);
                return;
            case 1204:
                ((Job) btn.tag).cancel();
                menu.close2(false);
                break;
            case 1206:
                break;
            case 1223:
                Object[] pair = (Object[]) btn.tag;
                ViewHelper.getRootWindow(btn)
                        .request(3, new File((String) pair[1]).getParent());
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(cmd));
        }
        // When at most one child is left, the menu has no job rows worth keeping, so it closes.
        if (menu.childCount() <= 1) {
            menu.close2(false);
        }
    }

    /** Restores the jobs saved in the job directory; files written by an older version are marked failed. */
    static void loadJobs(JobQueue queue, StringTable st) throws FileNotFoundException, ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        // Files are sorted with FileSelector, so jobs are queued again in that order; only names
        // with the "job" extension are read, and each job gets id 0. Files from an older version
        // major are failed without reading their arguments. Any exception deletes the current file
        // and is rethrown, which stops the remaining files from loading.
        File dir;
        if (!(dir = getJobDir(st)).exists()) {
            dir.mkdirs();
        }
        File[] files = dir.listFiles();
        QuickSorter.sort(files, files.length, new FileSelector());
        for (File file : files) {
            if ("job".equals(FileUtils.getExtension(file.getName()))) {
                try {
                    ValueReader in = new ValueReader(new BufferedInputStream(new FileInputStream(file)));
                    try {
                        int version = in.readInt();
                        long ts = in.readLong();
                        String label = in.readString(0);
                        String summary = in.readString(0);
                        Job entry = (Job) Class.forName(in.readString(0)).newInstance();
                        Job.initialize(entry, 0, ts, label, summary, file);
                        if (version < AppSupport.getVersionMajor()) {
                            queue.failJob(entry, new UnsupportedOperationException(st.getString(1000007, null)));
                        } else {
                            entry.readArgs(in);
                            queue.removeJob(entry);
                        }
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    file.delete();
                    throw e;
                }
            }
        }
    }

    /**
     * The cast to the type parameter is unchecked, so the throwable is thrown as it is; the
     * RuntimeException return type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
