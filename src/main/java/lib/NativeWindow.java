/*
 * Hosts the library's drawing surface in an AWT frame that listens to its own window, component,
 * key, mouse, input-method and drop events. Each event becomes a RulesHelper call on the shared
 * PictureView, and painting hands that helper a Canvas over the frame's Graphics. Drawing and
 * pointer coordinates are shifted by the frame insets, which stay null until the first resize runs
 * RulesHelper.init. Bounds are kept per window title in ConfigStore, applied by
 * restoreWindowBounds and saved when the window closes or start runs. Handler exceptions go to
 * onError, which prefers a registered EventHandler.
 */
package lib;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.List;

@SuppressWarnings("serial")
class NativeWindow extends Frame implements
	DropTargetListener,
	ComponentListener, InputMethodListener, KeyListener,
	MouseListener, MouseMotionListener, MouseWheelListener,
	WindowListener, InputMethodRequests,
	TaskCallback {
	
	// Prefers the screen with the saved size and id, else the last screen with the saved size
	private static GraphicsConfiguration findSavedConfiguration(String title) {
		// Example: with two 1920x1080 screens and a saved entry of dw 1920 and dh 1080 whose di
		// matches neither screen, match is overwritten on each pass and the second screen is
		// returned. A missing store or title entry gives null.
		JsonObject root;
		if ((root = (JsonObject) ConfigStore.load(NativeWindow.class, "melib", "code", JsonObject.class, null, false, false)) == null) {
			return null;
		}
		if ((root = (JsonObject) root.getTyped(title, JsonObject.class)) == null) {
			return null;
		}
		GraphicsConfiguration match = null;
		Rectangle bounds;
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			GraphicsConfiguration config;
			bounds = (config = device.getDefaultConfiguration()).getBounds();
			if (bounds.width == (int) root.getOrDefault("dw", Integer.valueOf(0))
				&& bounds.height == (int) root.getOrDefault("dh", Integer.valueOf(0))) {
				match = config;
				if (((String) root.getOrDefault("di", "")).equals(device.getIDstring())) {
					return config;
				}
			}
		}
		return match;
	}
	
	/**
	 * With no saved entry for the title, only the preferred size is set, from the screen bounds
	 * passed through scaleIntByPercent with 80, and placement is left to the platform. With an
	 * entry, the saved x and y are offsets from the screen origin, so adding b.x and b.y puts the
	 * window back on the same spot of that screen; w and h fall back to the scaled size when
	 * absent.
	 */
	static void restoreWindowBounds(java.awt.Frame w) {
		JsonObject root, s;
		if (ConfigStore.exists()) {
			if ((root = (JsonObject) ConfigStore.load(NativeWindow.class, "melib", "code", JsonObject.class, null, false, false)) == null) {
				s = null;
			} else {
				s = (JsonObject) root.getTyped(w.getTitle(), JsonObject.class);
			}
		} else {
			root = null;
			s = null;
		}
		if (s == null) {
			w.setPreferredSize(new Dimension(Concurrency.scaleIntByPercent(w.getGraphicsConfiguration().getBounds().width, 80), Concurrency.scaleIntByPercent(w.getGraphicsConfiguration().getBounds().height, 80)));
			return;
		}
		w.setLocationByPlatform(false);
		Rectangle b = w.getGraphicsConfiguration().getBounds();
		w.setLocation(((Integer) s.getOrDefault("x", Integer.valueOf(0))).intValue() + b.x, ((Integer) s.getOrDefault("y", Integer.valueOf(0))).intValue() + b.y);
		w.setPreferredSize(new Dimension(((Integer) s.getOrDefault("w", Integer.valueOf(Concurrency.scaleIntByPercent(w.getGraphicsConfiguration().getBounds().width, 80)))).intValue(), ((Integer) s.getOrDefault("h", Integer.valueOf(Concurrency.scaleIntByPercent(w.getGraphicsConfiguration().getBounds().height, 80)))).intValue()));
		root.remove(w.getTitle());
	}

	private static void saveWindowBounds(java.awt.Frame win) {
		// A maximized window is not saved, so the stored bounds keep the last normal size.
		if ((win.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) return;
		if (! ConfigStore.exists()) return;
		try {
			GraphicsConfiguration c = win.getGraphicsConfiguration();
			JsonObject root = (JsonObject) ConfigStore.load(NativeWindow.class, "melib", "code", null, new JsonObject(), false, false);
			JsonObject s = new JsonObject();
			// Position is stored relative to the screen origin: a window at x 2000 on a screen
			// starting at x 1920 is saved as x 80, which restoreWindowBounds adds back.
			// getLocationOnScreen needs the window to be showing, so callers save before hiding
			// it.
			s.set("x", Integer.valueOf(win.getLocationOnScreen().x - c.getBounds().x))
			.set("y", Integer.valueOf(win.getLocationOnScreen().y - c.getBounds().y))
			.set("w", Integer.valueOf(win.getWidth()))
			.set("h", Integer.valueOf(win.getHeight()));
			// The screen's size and id let findSavedConfiguration pick the same screen next time.
			s.set("dw", Integer.valueOf(c.getBounds().width))
			.set("dh", Integer.valueOf(c.getBounds().height))
			.set("di", c.getDevice().getIDstring());
			root.set(win.getTitle(), s);
			ConfigStore.set("melib", "code", root);
		} catch (Exception ex) {
			Log.log((byte) 4, ex);
		}
	}
	
	final PictureView context;
	/**
	 * Location and size reported to the input method by getTextLocation, kept current by
	 * componentMoved and componentResized.
	 */
	private final Rectangle textBounds = new Rectangle();
	/**
	 * Frame insets. The first componentResized finds this null and uses that as its cue for
	 * one-time setup.
	 */
	private Insets insets;
	private EventHandler errorHandler;
	private Object callbackData;
	
	NativeWindow(PictureView context, String title) {
		// The saved screen is looked up as a constructor argument because a Frame's graphics
		// configuration is fixed at construction; a null result leaves the default screen.
		super(title, findSavedConfiguration(title));
		this.context = context;
		context.setBackend(this);
	}
	
	/**
	 * The frame must be focusable to receive key and input-method events.
	 */
	@Override
	public boolean isFocusable() { return true; }
	
	/**
	 * Shifts the origin by the left and top insets so that canvas point 0,0 is the client area's
	 * corner. This relies on componentResized having already set insets.
	 */
	private Canvas wrapGraphics(Graphics g) {
		g.translate(insets.left, insets.top);
		Canvas canvas;
		(canvas = ByteSource.wrapGraphics(g)).setColor(18);
		return canvas;
	}
	
	@Override
	public void paint(Graphics g) {
		RulesHelper.applyState(context, wrapGraphics(g), false);
	}
	
	@Override
	public void update(Graphics g) {
		RulesHelper.applyState(context, wrapGraphics(g), true);
		getToolkit().sync(); // the frame's last drawing (picture, subtitle line) reaches the screen now, not with the next frame
	}
	
	@Override
	public InputMethodRequests getInputMethodRequests() {
		return this;
	}
	
	@Override
	public void windowOpened(WindowEvent e) {
		// The window takes focus as soon as it opens, so key events arrive without a click.
		requestFocus();
	}
	
	@Override
	public void windowActivated(WindowEvent e) {
		RulesHelper.resume(context);
	}
	
	@Override
	public void windowDeactivated(WindowEvent e) {
		RulesHelper.dispose(context);
	}
	
	@Override
	public void windowIconified(WindowEvent e) {
		RulesHelper.pause(context);
	}
	
	@Override
	public void windowDeiconified(WindowEvent e) {
		RulesHelper.render(context);
	}
	
	@Override
	public void windowClosing(WindowEvent e) {
		// Bounds are read while the window is still showing. It is then hidden and
		// RulesHelper.update runs, and only after that are native resources released.
		saveWindowBounds(this);
		setVisible(false);
		RulesHelper.update(context);
		dispose();
	}
	
	@Override
	public void windowClosed(WindowEvent e) {
		
	}
	
	@Override
	public void caretPositionChanged(InputMethodEvent e) {
		
	}
	
	@Override
	public void inputMethodTextChanged(InputMethodEvent e) {
		try {
			CharacterIterator it;
			// Only committed characters are forwarded, one isVisible call each; composed text
			// still being edited follows them in the iterator and is skipped. Example: committed
			// "ab" plus composed "c" gives len 2, so 'a' and 'b' are sent.
			if ((it = e.getText()) == null) return;
			char ch = it.first();
			int len = e.getCommittedCharacterCount();
			while (--len >= 0) {
				RulesHelper.isVisible(context, ch);
				ch = it.next();
			}
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public AttributedCharacterIterator cancelLatestCommittedText(
		AttributedCharacterIterator.Attribute[] attributes
	) {
		return null;
	}
	
	@Override
	public AttributedCharacterIterator getCommittedText(
		int beginIndex, int endIndex,
		AttributedCharacterIterator.Attribute[] attributes
	) {
		return null;
	}
	
	@Override
	public int getCommittedTextLength() {
		return 0;
	}
	
	@Override
	public int getInsertPositionOffset() {
		return 0;
	}
	
	@Override
	public TextHitInfo getLocationOffset(int x, int y) {
		return null;
	}
	
	@Override
	public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
		return null;
	}
	
	@Override
	public Rectangle getTextLocation(TextHitInfo offset) {
		return textBounds;
	}
	
	@Override
	public void componentShown(ComponentEvent e) {
		
	}
	
	@Override
	public void componentHidden(ComponentEvent e) {
		
	}
	
	@Override
	public void componentMoved(ComponentEvent e) {
		textBounds.setLocation(this.getLocation());
	}
	
	/**
	 * Turns a frame width into a client width; for example, 1000 with left and right insets of 8
	 * gives 984.
	 */
	private int subtractHorizontalInsets(int x) {
		return x - insets.left - insets.right;
	}
	
	private int subtractVerticalInsets(int x) {
		return x - insets.top - insets.bottom;
	}
	
	@Override
	public void componentResized(ComponentEvent e) {
		try {
			textBounds.setSize(e.getComponent().getWidth(), e.getComponent().getHeight());
			// On the first resize this captures insets and location, runs RulesHelper.init and
			// passes the client size without repainting. Later resizes re-read insets, which can
			// change, then resend the size and repaint.
			if (insets == null) {
				insets = getInsets();
				textBounds.setLocation(this.getLocation());
				RulesHelper.init(context);
				RulesHelper.setSize(context, subtractHorizontalInsets(e.getComponent().getWidth()), subtractVerticalInsets(e.getComponent().getHeight()));
				return;
			}
			insets = getInsets();
			RulesHelper.setSize(context, subtractHorizontalInsets(e.getComponent().getWidth()), subtractVerticalInsets(e.getComponent().getHeight()));
			repaint();
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	// Maps AWT key codes to the library's own key codes
	private static int mapKeyCode(int keyCode) {
		// Function keys become 15 to 26 and arrows 1 to 4. VK_UNDEFINED and VK_WINDOWS become 0,
		// which the key handlers ignore, and unlisted codes pass through unchanged, so VK_A stays
		// 65.
		switch (keyCode) {
		case KeyEvent.VK_F1:
			return 15;
		case KeyEvent.VK_F2:
			return 16;
		case KeyEvent.VK_F3:
			return 17;
		case KeyEvent.VK_F4:
			return 18;
		case KeyEvent.VK_F5:
			return 19;
		case KeyEvent.VK_F6:
			return 20;
		case KeyEvent.VK_F7:
			return 21;
		case KeyEvent.VK_F8:
			return 22;
		case KeyEvent.VK_F9:
			return 23;
		case KeyEvent.VK_F10:
			return 24;
		case KeyEvent.VK_F11:
			return 25;
		case KeyEvent.VK_F12:
			return 26;
		case KeyEvent.VK_UP:
			return 1;
		case KeyEvent.VK_DOWN:
			return 2;
		case KeyEvent.VK_LEFT:
			return 3;
		case KeyEvent.VK_RIGHT:
			return 4;
		case KeyEvent.VK_HOME:
			return 11;
		case KeyEvent.VK_END:
			return 12;
		case KeyEvent.VK_PAGE_UP:
			return 5;
		case KeyEvent.VK_PAGE_DOWN:
			return 6;
		case KeyEvent.VK_PAUSE:
			return 14;
		case KeyEvent.VK_INSERT:
			return 7;
		case KeyEvent.VK_PRINTSCREEN:
			return 31;
		case KeyEvent.VK_BACK_SPACE:
			return 8;
		case KeyEvent.VK_SHIFT:
			return 29;
		case KeyEvent.VK_CONTROL:
			return 28;
		case KeyEvent.VK_ALT:
			return 30;
		case KeyEvent.VK_UNDEFINED:
		case KeyEvent.VK_WINDOWS:
			return 0;
		default:
			return keyCode;
		}
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		try {
			int components;
			// A true result from RulesHelper marks the key as handled, and the event is consumed.
			if ((components = mapKeyCode(e.getKeyCode())) > 0)
				if (RulesHelper.isEnabled(context, components))
					e.consume();
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		try {
			int components;
			if ((components = mapKeyCode(e.getKeyCode())) > 0)
				if (RulesHelper.checkFlags(context, components, e.isControlDown(), e.isAltDown()))
					e.consume();
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		try {
			char ch;
			// Keys with no character report CHAR_UNDEFINED and are handled only by keyPressed and
			// keyReleased.
			if ((ch = e.getKeyChar()) != KeyEvent.CHAR_UNDEFINED)
				if (RulesHelper.isVisible(context, ch))
					e.consume();
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
		
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		
	}
	
	// Swaps buttons 2 and 3 on mice with more than two buttons
	private static int mapMouseButton(int button) {
		// Example: on a three-button mouse AWT reports the middle button as 2 and the right as 3,
		// so a right click reaches RulesHelper as 2. With two or fewer buttons, values pass
		// unchanged.
		if (MouseInfo.getNumberOfButtons() <= 2) return button;
		switch (button) {
		case 2:
			return 3;
		case 3:
			return 2;
		}
		return button;
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		try {
			// Subtracting the left and top insets gives client-relative coordinates, matching the
			// drawing origin.
			RulesHelper.testCell(context, mapMouseButton(e.getButton()), e.getX() - insets.left, e.getY() - insets.top);
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		try {
			RulesHelper.canMoveOnto(context, mapMouseButton(e.getButton()), e.getX() - insets.left, e.getY() - insets.top);
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		try {
			RulesHelper.testPoint(context, e.getX() - insets.left, e.getY() - insets.top);
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		try {
			int modifiersEx;
			int button;
			// The button comes from the held-button mask, with 1 winning over 2 and 2 over 3, and
			// 4 is sent when none of them is held. Example: left and right held together gives 1,
			// and middle alone gives 3 after mapping on a three-button mouse.
			if (((modifiersEx = e.getModifiersEx()) & InputEvent.BUTTON1_DOWN_MASK) != 0) {
				button = mapMouseButton(1);
			} else if ((modifiersEx & InputEvent.BUTTON2_DOWN_MASK) != 0) {
				button = mapMouseButton(2);
			} else if ((modifiersEx & InputEvent.BUTTON3_DOWN_MASK) != 0) {
				button = mapMouseButton(3);
			} else {
				button = mapMouseButton(4);
			}
			RulesHelper.canPlace(context, button, e.getX() - insets.left, e.getY() - insets.top);
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		try {
			// The wheel rotation in notches is passed along with the button and the
			// client-relative position.
			RulesHelper.testRect(context, mapMouseButton(e.getButton()), e.getWheelRotation(), e.getX() - insets.left, e.getY() - insets.top);
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		
	}
	
	// Data types: 1 none, 2 text, 3 image, 4 file list
	private boolean dispatchDragEvent(boolean isFinal, int type, Object data, Point point) {
		// dragExit has no location, so every coordinate and inset is sent as 0. Otherwise the raw
		// point is sent together with the insets for RulesHelper to apply, unlike the mouse
		// handlers, which subtract them here.
		if (point == null) return RulesHelper.handleEvent(context, isFinal, type, data, 0, 0, 0, 0);
		return RulesHelper.handleEvent(context, isFinal, type, data, point.x, point.y, insets.left, insets.top);
	}
	
	@Override
	public void dragExit(DropTargetEvent dte) {
		try {
			dispatchDragEvent(true, 1, null, null);
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		try {
			DropTargetDragEvent e = dtde;
			// The type is chosen by priority: text, then image, then file list, else 1, so a drag
			// offering both text and files is reported as 2. No data is read while dragging, and a
			// true result accepts the drag as a copy.
			if (dispatchDragEvent(false, e.isDataFlavorSupported(DataFlavor.stringFlavor) ? 2 : e.isDataFlavorSupported(DataFlavor.imageFlavor) ? 3 : e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ? 4 : 1, null, dtde.getLocation())) {
				dtde.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				dtde.rejectDrag();
			}
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void drop(DropTargetDropEvent dtde) {
		try {
			DropTargetDropEvent e = dtde;
			switch (e.isDataFlavorSupported(DataFlavor.stringFlavor) ? 2 : e.isDataFlavorSupported(DataFlavor.imageFlavor) ? 3 : e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ? 4 : 1) {
			case 2:
				// getTransferData may only be called after the drop is accepted, so each branch
				// accepts first and then fetches the data in its own flavor.
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				dispatchDragEvent(true, 2, dtde.getTransferable().getTransferData(DataFlavor.stringFlavor), dtde.getLocation());
				break;
			case 3:
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				// An image is converted with PictureLoader.createFrom, and a file list is copied
				// into an ObjectList sized to it.
				dispatchDragEvent(true, 3, PictureLoader.createFrom((Image) dtde.getTransferable().getTransferData(DataFlavor.imageFlavor)), dtde.getLocation());
				break;
			case 4:
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				dispatchDragEvent(true, 4, new ObjectList(files.size()).appendAll(files), dtde.getLocation());
				break;
			default:
				// A drop with none of the three flavors is rejected and returns before
				// dropComplete.
				dtde.rejectDrop();
				return;
			}
			dtde.dropComplete(true);
		} catch (Throwable t) {
			onError(t);
		}
	}
	
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		
	}
	
	/**
	 * Keeps the directory of the last accepted file choice under key "d". A null store object is
	 * replaced by a new one.
	 */
	private static void saveLastDirectory(String directory) {
		JsonObject s;
		if ((s = (JsonObject) ConfigStore.load(NativeWindow.class, "melib", "code", JsonObject.class, null, true, false)) == null) {
			s = new JsonObject();
		}
		s.set("d", directory);
		ConfigStore.set("melib", "code", s);
	}
	
	private static String loadLastDirectory() {
		JsonObject s;
		if ((s = (JsonObject) ConfigStore.load(NativeWindow.class, "melib", "code", JsonObject.class, null, true, false)) == null) {
			return null;
		}
		return (String) s.getTyped("d", null);
	}
	
	/**
	 * Callback protocol: cancel gives index -1 with a null file, a single choice gives index 0
	 * with its File, and multiple choices give indexes 0 to n-1 followed by Integer.MIN_VALUE with
	 * null as an end marker. The low four bits of flags pick the FileDialog mode, and a null dir
	 * falls back to the last saved directory. Example: flags 0x11 opens a save-mode dialog with
	 * multiple selection.
	 */
	@Override
	public final void processFiles(String dir, String filter, String patternDesc, int flags, FilenameFilter f, EventListener callback, Object data) {
		try {
			FileDialog dialog;
			(dialog = new FileDialog(this, patternDesc, flags & 15)).setFilenameFilter(f);
			if (dir == null) {
				dialog.setDirectory(loadLastDirectory());
			} else {
				dialog.setDirectory(dir);
			}
			dialog.setFile(filter);
			// bits 4-7 of the flags request multiple selection
			if ((flags & 0xf0) > 0) {
				dialog.setMultipleMode(true);
				// FileDialog is modal, so setVisible blocks until the user finishes, and focus is
				// then taken back.
				dialog.setVisible(true);
				requestFocus();
				File[] files;
				if ((files = dialog.getFiles()).length == 0) {
					callback.onEvent(-1, null, data);
				} else {
					// The directory saved is the parent of the first chosen file.
					saveLastDirectory(files[0].getParentFile().getAbsolutePath());
					for (int i = 0, l = files.length; i < l; ++i) {
						callback.onEvent(i, files[i], data);
					}
					callback.onEvent(Integer.MIN_VALUE, null, data);
				}
			} else {
				dialog.setVisible(true);
				requestFocus();
				if (dialog.getFile() == null) {
					callback.onEvent(-1, null, data);
				} else {
					saveLastDirectory(dialog.getDirectory());
					callback.onEvent(0, new File(dialog.getDirectory(), dialog.getFile()), data);
				}
			}
		} catch (Throwable t) {
			onError(t);
		}
	}

	@Override
	public final Canvas2 getOutput() {
		return new ClipboardAccess(getToolkit());
	}

	@Override
	public final Canvas2 getResult() {
		// Unlike paint, this graphics is not shifted by the insets, so its coordinates start at
		// the frame's outer corner.
		return ByteSource.wrapGraphics(getGraphics());
	}

	@Override
	public final int getWidth2() {
		return getGraphicsConfiguration().getBounds().width;
	}

	@Override
	public final int getHeight2() {
		// Returns the toolkit's screen resolution in dots per inch.
		return getToolkit().getScreenResolution();
	}

	@Override
	public final String getName() {
		return getTitle();
	}

	@Override
	public final void start() {
		// Same shutdown as windowClosing, minus the RulesHelper.update call.
		saveWindowBounds(this);
		setVisible(false);
		dispose();
	}

	@Override
	public final int getValueAt(int action, Object data) {
		// Actions 1, 5, 6 and 7 browse a URI, 3 opens and 4 edits the file named by data's string
		// form, and any other action returns -9. Success returns 0; after logging, a malformed URI
		// returns -1000, an I/O failure -1204, and any other exception, such as an action the
		// desktop does not support, -122.
		try {
			switch (action) {
			case 1:
				Desktop.getDesktop().browse(new URI(String.valueOf(data)));
				break;
			case 3:
				Desktop.getDesktop().open(new File(String.valueOf(data)));
				break;
			case 4:
				Desktop.getDesktop().edit(new File(String.valueOf(data)));
				break;
			case 5:
				Desktop.getDesktop().browse(new URI("ms-windows-store://pdp/?ProductId=" + String.valueOf(data)));
				break;
			case 6:
				Desktop.getDesktop().browse(new URI("ms-settings:display"));
				break;
			case 7:
				Desktop.getDesktop().browse(new URI("ms-settings:sound"));
				break;
			default:
				return -9;
			}
			return 0;
		} catch (URISyntaxException ex) {
			Log.log((byte) 6, ex);
			return -1000;
		} catch (IOException ex) {
			Log.log((byte) 6, ex);
			return -1204;
		} catch (Exception ex) {
			Log.log((byte) 6, ex);
			return -122;
		}
	}
	
	@Override
	public final void finish() {
		repaint();
	}

	@Override
	public final void onItem(Object selectedObject) {
		// An Integer selects a predefined cursor type, and 0 clears the cursor so the default
		// applies. Any other value, including null, is cast to Cursor. An out-of-range type makes
		// the Cursor constructor throw.
		if (selectedObject != null && selectedObject instanceof Integer) {
			int cursorType;
			if ((cursorType = ((Integer) selectedObject).intValue()) == 0) {
				setCursor(null);
			} else {
				setCursor(new Cursor(cursorType));
			}
		} else {
			setCursor((Cursor) selectedObject);
		}
	}

	@Override
	public final int getCount() {
		return getCursor().getType();
	}

	@Override
	public final void onEvent(EventHandler callback, Object data) {
		errorHandler = callback;
		callbackData = data;
	}

	@Override
	public final void onError(Throwable t) {
		// The listeners above pass their exceptions here. Without a handler, the error is logged
		// and shown in a modal dialog that also prints it. With a handler, the handler receives
		// code 0, the throwable and the data given to onEvent.
		if (errorHandler == null) {
			Log.log((byte) 4, t);
			ErrorDialog.showErrorDialog(this, getTitle(), t.toString());
		} else {
			errorHandler.onEvent(0, t, callbackData);
		}
	}

	@Override
	public final void cancel() {
		// The context's current picture, if there is one, becomes the window icon.
		PictureLoader pic;
		if ((pic = context.getPicture()) != null)
			setIconImage((Image) pic.getAs(Image.class));
	}
}
