/*
 * Holds one project's settings (audio format, canvas size, frame rate, background colour, title,
 * timestamps). It reads and writes them, along with the file browser list, track data and markers,
 * as one compressed stream that starts with the ".v2mx" marker and a version int. Saved and opened
 * project paths are kept newest-first in history.json, and new default project files go beside the
 * newest entry. All listeners route through onEvent into handleAction by an Integer action id. A
 * static dirty flag, set by markDirty and cleared after a save or load, decides whether showDialog
 * asks to save before switching projects.
 */
package lib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;

public final class ProjectFile implements EventListener {
	/**
	 * Shared by every instance; save clears it only after the stream closes, and load clears it
	 * right after the settings block has been read.
	 */
	private static boolean dirty;
	public int sampleRate = 48000;
	public byte channels = 2;
	/**
	 * Written and read as a single byte; the settings page offers only 32 as a choice.
	 */
	private byte bitDepth = 32;
	public boolean enabled = true;
	public int backgroundColor = 0xFF000000;
	public int width = 1920;
	public int height = 1080;
	public double frameRate = 30.0D;
	/**
	 * Together with modifiedTime, these are the first two longs after the version; skipping them
	 * on load accounts for 16 bytes.
	 */
	private long createdTime;
	private long modifiedTime;
	/**
	 * Starts as a generated name from newProjectFile. It is replaced by save when rememberFile is
	 * set, by load when installSettings is set, and by applyLoadedSettings when a new project is
	 * chosen.
	 */
	public File projectFile;
	private String title;
	public final ActionDispatcher app;
	public static void markDirty() {
		dirty = true;
	}
	public ProjectFile(ActionDispatcher app) {
		this.app = app;
		createdTime = System.currentTimeMillis();
		modifiedTime = createdTime;
		projectFile = newProjectFile();
	}
	private static File historyFile() {
		return new File(ConfigStore.getDirectory(), "history.json");
	}
	/**
	 * Returns the stored "last_projects" array, or a fresh empty array when the file is unreadable
	 * or the key is absent, so callers get a non-null list.
	 */
	private static JsonArray loadHistory() {
		File file = historyFile();
		if (file.canRead()) {
			JsonArray history = (JsonArray) (new FileJsonObject(file)).getTyped("last_projects", JsonArray.class);
			if (history != null) {
				return history;
			}
		}
		return new JsonArray();
	}
	/**
	 * Drops entries whose files can't be read, trims to one below the configured limit (default
	 * 10), then puts the path first. For example, limit 3 with [a,b,c] trims to [a,b]; recording b
	 * finds index 1, removes it and prepends it, giving [b,a]. Trimming runs before the lookup, so
	 * a path cut from the tail is prepended as new.
	 */
	private static void recordRecent(File file) {
		JsonArray history = loadHistory();
		Iterator<Object> it = history.elements().iterator();
		while (it.hasNext()) {
			if (!new File(String.valueOf(it.next())).canRead()) {
				it.remove();
			}
		}
		int recentSize = ((Integer) ConfigStore.getOrDefault("app", "recent_project_size", 10)).intValue();
		while (history.size() >= recentSize) {
			history.remove(history.size() - 1);
		}
		int idx = history.indexOf(file.getAbsolutePath());
		// Index 0 means the path is already newest and the list is left as it is; a negative index
		// means it is absent.
		if (idx != 0) {
			if (idx > 0) {
				history.remove(idx);
				history.prepend(file.getAbsolutePath());
			} else {
				history.prepend(file.getAbsolutePath());
			}
		}
		File out = historyFile();
		FileJsonObject store = new FileJsonObject(out);
		store.set("last_projects", history);
		store.save(0);
	}
	/**
	 * The name is the current millisecond clock in hex plus ".v2mx", so a clock value of 255 gives
	 * "ff.v2mx". The file goes in the user home when history is empty, otherwise in the directory
	 * of the newest history entry.
	 */
	private static File newProjectFile() {
		JsonArray history = loadHistory();
		if (history.isEmpty()) {
			return new File(SystemInfo.getUserHome(), Long.toHexString(System.currentTimeMillis()) + ".v2mx");
		}
		String lastPath = (String) history.getOrDefault(0, "");
		File projectDir = (new File(lastPath)).getAbsoluteFile().getParentFile();
		return new File(projectDir, Long.toHexString(System.currentTimeMillis()) + ".v2mx");
	}
	/**
	 * The write order here must match what openProject and load read: header, version, modified
	 * and created time, title, parent directory, settings, browser list, track data, markers. Any
	 * failure is rethrown unchecked through rethrow.
	 */
	public final void save(File file, boolean rememberFile, MediaTrack track) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// Output is compressed by DeflateSink; openProject reads it back through
			// ZlibInputStream.
			DeflateSink sink = new DeflateSink(bos, -1, (byte) 0);
			ValueWriter writer = new ValueWriter(sink);
			writer.writeString(".v2mx");
			writer.writeInt(1);
			modifiedTime = System.currentTimeMillis();
			writer.writeLong(modifiedTime);
			writer.writeLong(createdTime);
			writer.writeString(title);
			// The directory the project was saved in lets load remap referenced files when the
			// project folder has since moved.
			writer.writeString(file.getParent());
			writer.writeInt(sampleRate);
			writer.write(channels);
			writer.write(bitDepth);
			writer.writeBoolean(enabled);
			writer.writeInt(backgroundColor);
			writer.writeInt(width);
			writer.writeInt(height);
			writer.writeDouble(frameRate);
			// The browser file list precedes the track data because load must rebuild the browser
			// and resolve paths before the track reads its part.
			track.dispatcher.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser().saveTo(writer);
			track.save(writer);
			ScaleNumber markerBar = track.dispatcher.session.getWorkspace().getPanelOne().scrollBar.getPlayerView().root.getMarkerBar();
			FlexMap markers = new FlexMap();
			markerBar.copyTo(markers);
			writer.writeEntries(markers);
			// Closing goes through the writer's delegate. The dirty flag, the history and
			// projectFile change only if this close succeeds.
			writer.delegate.close();
			dirty = false;
			FontLoader.startBlinkThread(app.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getNodeView().getPlayButton());
			recordRecent(file);
			if (rememberFile) {
				projectFile = file;
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	/**
	 * Checks the header string and accepts any version of 1 or less; another header raises
	 * IllegalArgumentException and a higher version raises UnsupportedOperationException. The
	 * returned reader is positioned at the modified time, and the caller must close it.
	 */
	private static ValueReader openProject(File projFile, StringTable res) {
		try {
			FileInputStream fis = new FileInputStream(projFile);
			ZlibInputStream zin = new ZlibInputStream(fis);
			ValueReader reader = new ValueReader(zin);
			String header = reader.readString(-1);
			if (!".v2mx".equals(header)) {
				throw new IllegalArgumentException(res.getString(1000003, null));
			}
			int version = reader.readInt();
			if (version <= 0 || version <= 1) {
				return reader;
			}
			throw new UnsupportedOperationException(res.getString(1000008, null));
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	/**
	 * Returns null when the file is readable (no remap needed), when its path lacks oldPrefix, or
	 * when the relocated copy can't be read either. For example, prefix "/a/p", base "/b/p" and
	 * missing "/a/p/clips/x.wav" give "/b/p/clips/x.wav". The match is a plain string prefix, not
	 * a directory boundary.
	 */
	private static File resolveMovedFile(String oldPrefix, File newBase, File file) {
		if (file.canRead()) {
			return null;
		}
		String absPath = file.getAbsolutePath();
		if (absPath.startsWith(oldPrefix)) {
			String relative = absPath.substring(oldPrefix.length());
			relative = FileUtils.normalizeSeparators(relative);
			File moved = new File(newBase, relative);
			if (moved.canRead()) {
				return moved;
			}
		}
		return null;
	}
	/**
	 * Null prefix or file, or no readable moved copy, returns the given file unchanged.
	 */
	public static File resolvePath(String oldPrefix, File newBase, File file) {
		if (oldPrefix == null || file == null) {
			return file;
		}
		File movedFile = resolveMovedFile(oldPrefix, newBase, file);
		if (movedFile == null) {
			return file;
		}
		return movedFile;
	}
	/**
	 * Adds an original-to-moved mapping for each queued file that is unreadable but found under
	 * newBase. The map is created only when the queue has entries, so an empty queue returns the
	 * caller's value, which may be null.
	 */
	private static IntList collectResolvedFiles(String oldPrefix, File newBase, IntList overrides, FileQueue queue) {
		if (queue.count() == 0) {
			return overrides;
		}
		if (overrides == null) {
			overrides = new ParallelArrayMap();
		}
		int i = queue.childCount();
		while (--i >= 0) {
			File originalFile = queue.fileAt(i);
			File resolved = resolveMovedFile(oldPrefix, newBase, originalFile);
			if (resolved == null) {
				continue;
			}
			overrides.put(originalFile, resolved);
		}
		return overrides;
	}
	/**
	 * Parameters: installSettings makes the stored settings and path this project's own;
	 * refreshBrowser clears the browser, tracks and markers before adding. filePathOverrides
	 * carries the user's replacements when this is re-entered from the missing-files dialog.
	 */
	final void load(File projectFilePath, MediaTrack host, IntList filePathOverrides, boolean installSettings, boolean refreshBrowser) {
		StringTable res = host.dispatcher.resources;
		BrowserTab browserTab = host.dispatcher.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList();
		FileQueue fileQueue = browserTab.getBrowser();
		// A zero-length file, such as one just made by ensureFileExists, counts as an empty
		// project and nothing is read.
		if (projectFilePath.length() == 0L) {
			if (refreshBrowser) {
				fileQueue.refresh4();
				host.resetTracks();
			}
			if (installSettings) {
				projectFile = projectFilePath;
			}
			return;
		}
		ValueReader reader = openProject(projectFilePath, res);
		String oldProjectDir;
		if (installSettings) {
			modifiedTime = reader.readLong();
			createdTime = reader.readLong();
			title = reader.readString(-1);
			oldProjectDir = reader.readString(-1);
			sampleRate = reader.readInt();
			channels = reader.readByte();
			bitDepth = reader.readByte();
			enabled = reader.readBoolean();
			backgroundColor = reader.readInt();
			width = reader.readInt();
			height = reader.readInt();
			frameRate = reader.readDouble();
			projectFile = projectFilePath;
		} else {
			// Skips the two timestamps; the title is read and dropped because a string has no
			// fixed length. The 27 bytes cover sampleRate, channels, bitDepth, enabled,
			// backgroundColor, width, height and frameRate as 4+1+1+1+4+4+4+8.
			reader.skip(16L);
			reader.readString(-1);
			oldProjectDir = reader.readString(-1);
			reader.skip(27L);
		}
		dirty = false;
		boolean results = refreshBrowser;
		ValueReader in = reader;
		FileQueue targetQueue = fileQueue;
		// Without refresh, the loaded entries are added to those already listed, which is how open
		// merges another project.
		if (results) {
			targetQueue.removeAll();
		}
		// Zero stored entries reloads the browser instead of adding files.
		int browserEntries = in.readInt();
		if (browserEntries != 0) {
			while (--browserEntries >= 0) {
				targetQueue.addFile(new File(in.readString(-1)), null, false, 1);
			}
		} else {
			targetQueue.reload();
		}
		// Syncs once with the caller's overrides, then again after moved-file remaps are merged
		// into them.
		fileQueue.syncWith(filePathOverrides);
		filePathOverrides = collectResolvedFiles(oldProjectDir, projectFilePath.getParentFile(), filePathOverrides, fileQueue);
		fileQueue.syncWith(filePathOverrides);
		fileQueue.markDirtyFrom(fileQueue);
		// Ask for replacements when any referenced file is still unreadable.
		missing: {
			// Scans from the last entry for any unreadable file. On the first one found, it shows
			// the replacement dialog, closes this reader and returns; confirming that dialog calls
			// load again from the start with the chosen overrides.
			if (fileQueue.count() > 0) {
				int i = fileQueue.childCount();
				do {
					if (--i < 0) {
						break missing;
					}
				} while (fileQueue.fileAt(i).canRead());
				buildMissingFilesPage(fileQueue, res, projectFilePath, host, installSettings, refreshBrowser);
				reader.close();
				return;
			}
		}
		// The track consumes its own section of the stream; the marker map follows and is read
		// only when the track is not placeholder-only.
		host.addFiles(reader, filePathOverrides, oldProjectDir, projectFilePath, refreshBrowser);
		if (!host.isPlaceholderOnly()) {
			FlexMap markers = new FlexMap();
			reader.readPairMap(markers, -1, -1);
			PlayerView playerView = host.dispatcher.session.getWorkspace().getPanelOne().scrollBar.getPlayerView();
			ScaleNumber markerBar = playerView.root.getMarkerBar();
			if (refreshBrowser) {
				// On refresh, existing markers are cleared first; otherwise the loaded markers are
				// merged in.
				markerBar.clear(false);
			}
			markerBar.addAll(markers);
			playerView.toggleLayout();
			playerView.currentFile.accumulate(-18, playerView, browserTab.getNodeView().getFolderButton());
		}
		reader.close();
		host.detach();
	}
	/**
	 * Refuses the current project path. Any other file goes through showDialog as action -34,
	 * which does a full load of that file after the optional save prompt.
	 */
	public final void saveTo(File after, BaseWidget incomingSibling) {
		if (projectFile.equals(after)) {
			throw new UnsupportedOperationException(app.resources.getString(1000002, null));
		}
		showDialog(incomingSibling, -34, after);
	}
	/**
	 * Merges the browser files, tracks and markers of another project, leaving settings, the path
	 * and existing content in place.
	 */
	public final void open(File projectFile, MediaTrack track) {
		load(projectFile, track, null, false, false);
	}
	/**
	 * Re-reads the current project, replacing settings, browser, tracks and markers.
	 */
	public final void reload(MediaTrack track) {
		load(projectFile, track, null, true, true);
	}
	/**
	 * Builds a two-column grid of label and control per row. The rows are: 0 path, 1 divider, 2
	 * colour, 3 width, 4 height, 5 fps, 6 divider, 7 channels, 8 sample rate, 9 bit depth, 10
	 * enabled, 11 divider, 12 title. applyLoadedSettings reads these by index, so adding a row
	 * shifts every later read.
	 */
	private void buildPathPage(Container parent, StringTable res, int projectMode, File selected) {
		parent.layout = new FlexLayout((byte) 18);
		Container left = new FocusContainer();
		parent.add(left, -1);
		GridLayout main = new GridLayout();
		left.layout = main;
		TextLabel labelProject = (new TextLabel()).setTextAndRefresh(res.getString(2001, null), true, true);
		FileChooserField fileChooser = new FileChooserField(1, labelProject.describe(), new FileSelector(3, true, ".v2mx"));
		// Action 2001 makes handleAction append the ".v2mx" extension when it is missing.
		fileChooser.setListener(this, Integer.valueOf(2001));
		fileChooser.chooseFile(selected);
		main.addItem(0, labelProject);
		left.add(labelProject, -1);
		// addItem in column 0 opens a new row, so getRowCount()-1 is that row for the control in
		// column 1.
		left.add(main.setItem(1, main.getRowCount() - 1, fileChooser), -1);
		DividerLine divider1 = new DividerLine(1);
		main.addItem(0, divider1);
		left.add(divider1, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, new DividerLine(1)), -1);
		TextLabel labelBackground = (new TextLabel()).setTextAndRefresh(res.getString(2003, null), true, true);
		main.addItem(0, labelBackground);
		left.add(labelBackground, -1);
		int row = main.getRowCount() - 1;
		ColorPicker colorPicker = new ColorPicker(backgroundColor);
		colorPicker.okLabel = res.getString(1203, null);
		colorPicker.cancelLabel = res.getString(1204, null);
		left.add(main.setItem(1, row, colorPicker.setToolTip(res.getString(2004, null))), -1);
		TextLabel labelWidth = (new TextLabel()).setTextAndRefresh(res.getString(6003, null), true, true);
		main.addItem(0, labelWidth);
		left.add(labelWidth, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, (new TextField((byte) 2, (byte) 0)).setTextAndRefresh(Integer.toString(width), true, true)), -1);
		TextLabel labelHeight = (new TextLabel()).setTextAndRefresh(res.getString(6004, null), true, true);
		main.addItem(0, labelHeight);
		left.add(labelHeight, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, (new TextField((byte) 2, (byte) 0)).setTextAndRefresh(Integer.toString(height), true, true)), -1);
		TextLabel labelFps = (new TextLabel()).setTextAndRefresh(res.getString(6014, null), true, true);
		main.addItem(0, labelFps);
		left.add(labelFps, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, (new TextField((byte) 3, (byte) 0)).setTextAndRefresh(Double.toString(frameRate), true, true)), -1);
		DividerLine divider2 = new DividerLine(1);
		main.addItem(0, divider2);
		left.add(divider2, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, new DividerLine(1)), -1);
		TextLabel labelChannels = (new TextLabel()).setTextAndRefresh(res.getString(6026, null), true, true);
		main.addItem(0, labelChannels);
		left.add(labelChannels, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, (new TextField()).setTextAndRefresh(Integer.toString(channels), true, true)), -1);
		TextLabel labelSampleRate = (new TextLabel()).setTextAndRefresh(res.getString(6024, null), true, true);
		main.addItem(0, labelSampleRate);
		left.add(labelSampleRate, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, (new TextField((byte) 2, (byte) 0)).setTextAndRefresh(Integer.toString(sampleRate), true, true).setToolTip(res.getString(2009, null))), -1);
		TextLabel labelBitDepth = (new TextLabel()).setTextAndRefresh(res.getString(6025, null), true, true);
		main.addItem(0, labelBitDepth);
		left.add(labelBitDepth, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, (new TextSelector()).addAll(new String[] { Integer.toString(32) }).setSelectedName(Integer.toString(bitDepth))), -1);
		TextLabel labelEnabled = (new TextLabel()).setTextAndRefresh(res.getString(2005, null), true, true);
		main.addItem(0, labelEnabled);
		left.add(labelEnabled, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, (new CheckBox()).setChecked(enabled).setTextAndRefresh(res.getString(1201, null), true, true).setToolTip(res.getString(2006, null))), -1);
		DividerLine divider3 = new DividerLine(1);
		main.addItem(0, divider3);
		left.add(divider3, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, new DividerLine(1)), -1);
		TextLabel labelTitle = (new TextLabel()).setTextAndRefresh(res.getString(2002, null), true, true);
		main.addItem(0, labelTitle);
		left.add(labelTitle, -1);
		left.add(main.setItem(1, main.getRowCount() - 1, (new TextField()).setTextAndRefresh(title, true, true)), -1);
		TextButton confirmButton = new TextButton();
		confirmButton.setAlignment(2);
		confirmButton.setTextAndRefresh(res.getString(1203, null), true, true);
		// projectMode is 3002 for the new-project page and 3003 for the settings page, so one
		// builder serves both confirm actions.
		confirmButton.setListener(this, Integer.valueOf(projectMode));
		parent.add(confirmButton, -1);
	}
	/**
	 * Adds one row per unreadable file: a checked checkbox tagged with the original File, and a
	 * chooser preset to that file and filtered by its lower-cased extension. Both fire 3011 so the
	 * confirm button's visibility is rechecked after each change.
	 */
	private void buildMissingFilesPage(FileQueue fileQueue, StringTable res, File projectFile, MediaTrack track, boolean installSettings, boolean refreshBrowser) {
		PopupMenu dialog = PopupMenu.createMenu(res.getString(3010, null), res.getString(3011, null), "");
		dialog.setAlignment(2);
		dialog.add(new DividerLine(1), -1);
		Container grid = new FocusContainer();
		dialog.add(grid, -1);
		GridLayout main = new GridLayout();
		grid.layout = main;
		int i = fileQueue.childCount();
		while (--i >= 0) {
			if (!fileQueue.fileAt(i).canRead()) {
				CheckBox checkBox = new CheckBox();
				checkBox.tag = fileQueue.fileAt(i);
				checkBox.setTextAndRefresh(res.getString(502, null), true, true);
				checkBox.setChecked(true);
				checkBox.setListener(this, Integer.valueOf(3011));
				checkBox.style.setMargin(2, 2, 2, 6, false);
				main.addItem(0, checkBox);
				grid.add(checkBox, -1);
				FileChooserField chooser;
				String extension;
				if ((extension = FileUtils.getExtension(fileQueue.fileAt(i).getName())) == null) {
					chooser = new FileChooserField(0, res.getString(3010, null));
				} else {
					chooser = new FileChooserField(0, res.getString(3010, null), new FileSelector(3, true, StringUtils.toLowerCaseOrNull(extension)));
				}
				chooser.chooseFile(fileQueue.fileAt(i));
				chooser.setListener(this, Integer.valueOf(3011));
				grid.add(main.setItem(1, main.getRowCount() - 1, chooser), -1);
			}
		}
		dialog.add(new DividerLine(1), -1);
		TextButton button1 = new TextButton();
		button1.setTextAndRefresh(res.getString(1203, null), true, true);
		button1.setListener(this, Integer.valueOf(3010));
		// Hidden until refreshMissingState finds every checked row has a readable choice; it is
		// added last because that method takes the dialog's last child as this button.
		button1.setVisibleAndRefresh(false, false, false);
		// The order file, track, installSettings, refreshBrowser is what confirmMissingFiles reads
		// back by index.
		button1.tag = new Object[] { projectFile, track, Boolean.valueOf(installSettings), Boolean.valueOf(refreshBrowser) };
		dialog.add(button1, -1);
		dialog.showAt(fileQueue, -1, -1, false);
	}
	/**
	 * Walks up from the changed control to the grid and the dialog. It hides the confirm button as
	 * soon as a checked row has no chosen file or an unreadable one; unchecked rows are ignored.
	 */
	private static void refreshMissingState(Button btn) {
		Container grid = (Container) ViewHelper.getAncestor(btn, 1);
		PopupMenu dialog = (PopupMenu) ViewHelper.getAncestor(grid, 1);
		GridLayout main = (GridLayout) grid.layout;
		BaseWidget f = dialog.getChild(dialog.childCount() - 1);
		int rowCount = main.getRowCount();
		int r = 0;
		while (r < rowCount) {
			if (((Toggleable) main.getItem(0, r)).isEnabled()) {
				FileChooserField chooser = (FileChooserField) main.getItem(1, r);
				if (chooser.file == null || !chooser.file.canRead()) {
					f.setVisibleAndRefresh(false, true, false);
					return;
				}
			}
			++r;
		}
		f.setVisibleAndRefresh(true, true, false);
	}
	/**
	 * Checked rows map the original file to the chosen one; unchecked rows map it to null. The
	 * dialog closes before load is re-entered with the arguments saved in the button tag.
	 */
	private void confirmMissingFiles(Button btn) {
		PopupMenu dialog = (PopupMenu) ViewHelper.getAncestor(btn, 1);
		Container grid = (Container) ViewHelper.findNthOfType(dialog, Container.class, 0, 0);
		GridLayout main = (GridLayout) grid.layout;
		Object[] refs = (Object[]) btn.tag;
		IntList alternatives = new ParallelArrayMap();
		int r = main.getRowCount();
		while (--r >= 0) {
			CheckBox checkBox = (CheckBox) main.getItem(0, r);
			CheckBox chk = checkBox;
			if (checkBox.checked) {
				FileChooserField chooser = (FileChooserField) main.getItem(1, r);
				alternatives.put((File) chk.tag, chooser.file);
			} else {
				alternatives.put((File) chk.tag, null);
			}
		}
		dialog.close2(false);
		load((File) refs[0], (MediaTrack) refs[1], alternatives, ((Boolean) refs[2]).booleanValue(), ((Boolean) refs[3]).booleanValue());
	}
	/**
	 * Builds the start dialog with tabs for recent projects, open, new project and settings.
	 * Missing history entries stay listed but hidden. If no entry is readable, the new-project tab
	 * is shown first.
	 */
	public final void buildStartPage(BaseWidget f) {
		StringTable res = app.resources;
		PopupMenu dialog = new PopupMenu();
		dialog.layout = new FlexLayout((byte) 1);
		dialog.style.setPadding(4, 4, 2, 2, false);
		FocusContainer content = new FocusContainer();
		content.layout = new FlexLayout((byte) 18);
		content.style.setMargin(2, 2, 0, 10, false);
		dialog.add(content, -1);
		TabGroup tabs = new TabGroup();
		dialog.add(tabs, -1);
		Container recentPage = new FocusContainer();
		ProjectFile owner = this;
		recentPage.layout = new FlexLayout((byte) 18);
		boolean hasHistory = false;
		ObjectList group = new ObjectList();
		JsonArray history = loadHistory();
		CharBuffer tooltip = new CharBuffer(1024);
		int nr = history.size();
		int i = 0;
		while (i < nr) {
			RadioBox entry = new RadioBox();
			String path = (String) history.getOrDefault(i, "");
			File file = new File(path);
			tooltip.setLength(0);
			tooltip.append(path).append('\n');
			if (!file.canRead()) {
				tooltip.append(res.getString(425, null)).append(": ");
				tooltip.append(res.getString(1214, null));
				entry.setVisibleAndRefresh(false, false, false);
			} else {
				// A zero-length file is marked with a fixed note instead of being opened, since it
				// holds no header to read.
				if (file.length() == 0L) {
					hasHistory = true;
					tooltip.append(res.getString(425, null)).append(": ");
					tooltip.append(res.getString(1212, null));
				} else {
					hasHistory = true;
					ValueReader reader;
					// openProject leaves the reader after the version, so the first long is the
					// modified time, matching the save order.
					long modified = (reader = openProject(file, res)).readLong();
					long created = reader.readLong();
					String title;
					if (!StringUtils.isEmpty(title = reader.readString(-1))) {
						tooltip.append(title).append('\n');
					}
					reader.close();
					tooltip.append(res.getString(425, null)).append(": ");
					Bytes.appendSize(modified, null, tooltip);
					tooltip.append('\n');
					tooltip.append(res.getString(1206, null)).append(": ");
					Bytes.appendSize(created, null, tooltip);
				}
			}
			entry.setToolTip(tooltip.toString());
			entry.setTextAndRefresh(path, true, true);
			entry.tag = file;
			entry.setGroup(group);
			recentPage.add(entry, -1);
			++i;
		}
		recentPage.add(new DividerLine(), -1);
		TextButton openButton = new TextButton();
		openButton.setAlignment(2);
		openButton.setTextAndRefresh(res.getString(1203, null), true, true);
		openButton.setListener(owner, Integer.valueOf(3000));
		// The open button is visible only when history is non-empty.
		openButton.setVisibleAndRefresh(!history.isEmpty(), false, false);
		recentPage.add(openButton, -1);
		TextButton browseButton = new TextButton();
		browseButton.setAlignment(2);
		browseButton.setTextAndRefresh(res.getString(3013, null), true, true);
		browseButton.setListener(owner, Integer.valueOf(3013));
		browseButton.setToolTip(res.getString(3014, null));
		recentPage.add(browseButton, -1);
		tabs.addTab(res.getString(3000, null), recentPage);
		FocusContainer openPage = new FocusContainer();
		tabs.addTab(res.getString(3001, null), openPage);
		FocusContainer newPage = new FocusContainer();
		// The new-project page is prefilled with a fresh generated path; the settings page shows
		// the current one.
		buildPathPage(newPage, res, 3002, newProjectFile());
		tabs.addTab(res.getString(3002, null), newPage);
		FocusContainer settingsPage = new FocusContainer();
		buildPathPage(settingsPage, res, 3003, projectFile);
		// Path {0,1} is the settings page's file chooser (label at 0, chooser at 1 of the grid
		// container), hidden so the project path can't be changed there.
		Button widget = (Button) ViewHelper.getChildByPath(settingsPage, new int[] { 0, 1 });
		widget.setVisibleAndRefresh(false, false, false);
		tabs.addTab(res.getString(3003, null), settingsPage);
		tabs.collectTabsInto(content);
		BaseWidget tabButton = content.getChild(1);
		MediaTrack host = app.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
		// The content child at index 1 is shown only when the preview track's first item body is
		// visible.
		tabButton.setVisibleAndRefresh(host.getItem(0).getBody().visible, false, false);
		// When the project file does not exist on disk yet, the content child at index 3 is
		// hidden.
		if (!projectFile.exists()) {
			widget = (Button) content.getChild(3);
			widget.setVisibleAndRefresh(false, false, false);
		}
		if (!hasHistory) {
			TabGroup.showTabNamed(content, res.getString(3002, null));
		}
		if (AppSupport.isUpdateAvailable()) {
			TextButton updateButton = new TextButton();
			updateButton.setTextAndRefresh(res.getString(1000009, null), true, true);
			updateButton.setToolTip(res.getString(1000010, null));
			updateButton.style.setBaseColors(-16777216, -65536);
			updateButton.setListener(app, Integer.valueOf(411));
			content.add(updateButton, -1);
		}
		dialog.showAt(ViewHelper.getTopContainer(f), 0, -1, false);
	}
	/**
	 * When dirty, shows a save, don't save or cancel menu carrying the action and tag as a
	 * KeyValue so the action can run after the choice. Otherwise it runs the action at once, with
	 * a Spacer whose tag stands in as the source, which is why cases -33 and -34 read source.tag.
	 */
	private void showDialog(BaseWidget anchor, int action, Object tag) {
		if (dirty) {
			MediaTrack track = app.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
			StringTable res = app.resources;
			String saveLabel = res.getString(1201, null);
			String dontSaveLabel = res.getString(1202, null);
			String cancelLabel = res.getString(1204, null);
			KeyedTargetHandler unsaved = new KeyedTargetHandler(this, saveLabel, track, dontSaveLabel);
			PopupMenu dialog = PopupMenu.createMenuWithActions(res.getString(1214, null), res.getString(1000022, null), unsaved, new KeyValue(Integer.valueOf(action), tag), saveLabel, dontSaveLabel, cancelLabel);
			dialog.showAt(anchor, -1, -1, false);
		} else {
			Button dummySrc = new Spacer();
			dummySrc.tag = tag;
			handleAction(0, dummySrc, Integer.valueOf(action));
		}
	}
	/**
	 * Every listener id registered in this class lands here; an unknown id throws
	 * IllegalArgumentException with that id.
	 */
	public final void handleAction(int keyCode, Button source, Integer actionId) {
		switch (actionId.intValue()) {
		// Reached from 3002 with the new-project confirm button as tag. Applies the page with a
		// chosen file and fresh timestamps, then empties the browser and tracks.
		case -33:
			applyLoadedSettings((Button) source.tag, true, true);
			app.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser().refresh4();
			app.session.getWorkspace().getEditorPane().getPreviewView().getTrack().resetTracks();
			return;
		case -34:
			load((File) source.tag, app.session.getWorkspace().getEditorPane().getPreviewView().getTrack(), null, true, true);
			return;
		// For example, "clip" becomes "clip.v2mx" in the same directory.
		case 2001: {
			FileChooserField chooser = (FileChooserField) source;
			if (!chooser.file.getName().endsWith(".v2mx")) {
				chooser.chooseFile(new File(chooser.file.getParentFile(), chooser.file.getName() + ".v2mx"));
			}
			return;
		}
		// Finds the checked radio in the group of the page's first entry, closes the dialog two
		// levels up, and switches through saveTo, which refuses the current project.
		case 3000: {
			Container page = (Container) ViewHelper.getParentOf(source);
			RadioBox firstEntry = (RadioBox) page.getChild(0);
			RadioBox checkedEntry = (RadioBox) firstEntry.group.get(RadioBox.findCheckedIndex(firstEntry));
			PopupMenu dialog = (PopupMenu) ViewHelper.getAncestor(page, 2);
			dialog.close2(false);
			File target = (File) checkedEntry.tag;
			app.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
			saveTo(target, source);
			return;
		}
		case 3001:
			throw new UnsupportedOperationException();
		case 3002:
			showDialog(source, -33, source);
			return;
		// Applies edits to the current project, keeping its path and timestamps.
		case 3003:
			applyLoadedSettings((Button) source, false, false);
			return;
		case 3010:
			confirmMissingFiles((Button) source);
			return;
		case 3011:
			refreshMissingState((Button) source);
			return;
		// Closes the dialog three levels up and opens a file browser filtered to ".v2mx", handled
		// by FileLoadHandler.
		case 3013: {
			PopupMenu dialog = (PopupMenu) ViewHelper.getAncestor(source, 3);
			dialog.close2(false);
			MediaTrack track = app.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
			GameCanvas rootWindow = ViewHelper.getRootWindow(source);
			rootWindow.browse(null, null, ((FontBuilder) source).describe(), 0, new FileSelector(3, true, ".v2mx"), new FileLoadHandler(this), track);
			return;
		}
		default:
			throw new IllegalArgumentException(String.valueOf(actionId));
		}
	}
	/**
	 * Records the path in history before checking it. A missing file is then created empty, with
	 * its parent directories, which load later treats as an empty project.
	 */
	public final void ensureFileExists() {
		try {
			File target = projectFile;
			recordRecent(target);
			if (target.exists()) {
				return;
			}
			target.getAbsoluteFile().getParentFile().mkdirs();
			target.createNewFile();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}
	/**
	 * btn is a confirm button: its parent is the page, whose child 0 holds the grid, and the
	 * dialog is two levels above. The dialog closes before any value is read.
	 */
	private void applyLoadedSettings(Button btn, boolean chooseFile, boolean generateId) {
		Container safe = (Container) ViewHelper.getAncestor(btn, 1);
		Container main = (Container) safe.getChild(0);
		PopupMenu dialog = (PopupMenu) ViewHelper.getAncestor(safe, 2);
		dialog.close2(true);
		GridLayout grid = (GridLayout) main.layout;
		TextField field1 = (TextField) grid.getItem(1, 8);
		int sampleRate = ((Integer) field1.getValue(Integer.valueOf(0))).intValue();
		// The check runs before any field changes. For example, 48000 passes, while 44100 leaves a
		// remainder of 100 and throws, with the row-8 label in the message.
		if (sampleRate % 1000 != 0) {
			throw new UnsupportedOperationException(app.resources.getString(1000003, null) + " " + ((FontBuilder) grid.getItem(0, 8)).describe());
		}
		if (chooseFile) {
			projectFile = ((FileChooserField) grid.getItem(1, 0)).file;
			ensureFileExists();
		}
		if (generateId) {
			createdTime = System.currentTimeMillis();
			modifiedTime = createdTime;
		}
		backgroundColor = Bytes.parseColor(((FontBuilder) grid.getItem(1, 2)).describe());
		width = ((Integer) ((TextField) grid.getItem(1, 3)).getValue(Integer.valueOf(0))).intValue();
		height = ((Integer) ((TextField) grid.getItem(1, 4)).getValue(Integer.valueOf(0))).intValue();
		frameRate = ((Double) ((TextField) grid.getItem(1, 5)).getValue(Double.valueOf(0.0D))).doubleValue();
		// Byte.parseByte throws on text outside -128..127, after background, size and frame rate
		// are already assigned.
		channels = Byte.parseByte(((FontBuilder) grid.getItem(1, 7)).describe());
		this.sampleRate = sampleRate;
		bitDepth = Byte.parseByte(((FontBuilder) grid.getItem(1, 9)).describe());
		enabled = ((Toggleable) grid.getItem(1, 10)).isEnabled();
		title = ((FontBuilder) grid.getItem(1, 12)).describe();
		PlayerView playerView;
		// The player view is notified only when it has a current file.
		if ((playerView = app.session.getWorkspace().getPanelOne().scrollBar.getPlayerView()).currentFile == null) {
			return;
		}
		playerView.currentFile.accumulate(-18, playerView, btn);
	}
	/**
	 * Casts src to Button and msg to Integer, so every listener registered here must pass an
	 * Integer id and a Button source.
	 */
	@Override
	public final void onEvent(int listen, Object src, Object msg) {
		handleAction(listen, (Button) src, (Integer) msg);
	}
	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original throwable, checked or not, propagates unchanged;
		// callers write throw rethrow(t) only so the statement ends the method.
		throw (T) thrown;
	}
}
