/*
 * Shows a message in a modal, read-only text dialog when a display is available and then always
 * prints it to standard error; the class is also the dialog's window listener, so closing the
 * dialog disposes it.
 */
package lib;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class ErrorDialog extends WindowAdapter {
	
	/**
	 * Any failure while querying the environment counts as headless, so the error path skips the
	 * dialog instead of throwing.
	 */
	private static boolean isHeadlessEnvironment() {
		try {
			return GraphicsEnvironment.isHeadless();
		} catch (Throwable t) {
			return true;
		}
	}

	@Override
	public final void windowClosing(WindowEvent e) {
		e.getWindow().dispose();
	}
	
	public static void showErrorDialog(Frame parent, String title, String msg) {
		if (!isHeadlessEnvironment()) {
			Dialog f;
			(f = new Dialog(parent, title, true)).setLocationByPlatform(true);
			TextArea area;
			(area = new TextArea(msg)).setFont(new Font(null, 0, 20));
			area.setEditable(false);
			f.add(area);
			f.pack();
			f.addWindowListener(new ErrorDialog());
			// The dialog is modal, so this call blocks until the user closes it, and the message
			// is printed only afterwards.
			f.setVisible(true);
		}
		System.err.println(msg);
	}
}
