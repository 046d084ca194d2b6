/*
 * Starts a desktop application and reports errors raised while it runs. main registers image,
 * audio and lookup providers, then calls the launcher. It stacks the dispatcher's session view and
 * list panel in one container, wraps that in a canvas, shows the canvas in a frame, and hands a
 * new instance plus the dispatcher to the canvas backend. onEvent expects a Throwable as param and
 * that dispatcher as userData. It uses the dispatcher's string resources and session workspace to
 * log the error and show a popup.
 */
package com.pelmelio.v2mixer.main;

import java.io.IOException;

import lib.ActionDispatcher;
import lib.AppSupport;
import lib.AudioSink;
import lib.AwtImageFactory;
import lib.BufferedContent;
import lib.Container;
import lib.ConfigStore;
import lib.EventHandler;
import lib.FileOpener;
import lib.FontLoader;
import lib.FrameDisplay;
import lib.GameCanvas;
import lib.JavaSoundProvider;
import lib.Launcher;
import lib.Log;
import lib.Lookup;
import lib.PictureLoader;
import lib.PopupMenu;
import lib.SoundFactory;
import lib.StackLayout;
import lib.StringTable;
import lib.SystemInfo;

public class AWT_1080 implements EventHandler
{
	// <editor-fold defaultstate="collapsed" desc="Entry Point">
	public static void main(String[] args) throws IOException
	{
		SystemInfo.removePropertiesWithPrefix("sun.net.");
		PictureLoader.register(new AwtImageFactory());
		AudioSink.register(new JavaSoundProvider());
		Lookup.register(new SoundFactory());
		final StringTable resources;
		// A null string table from the launcher ends main before any window is built.
		if((resources = Launcher.start(args)) == null)
			return;
		final ActionDispatcher command = new ActionDispatcher(resources);
		final Container container1;
		container1 = new FileOpener(args);
		container1.layout = new StackLayout();
		container1.add(command.session.setPreferredSize(-100,-100,true),-1);
		container1.add(command.listPanel,-1);
		AppSupport.applyMenuState(command);
		// The app/buffer_form setting, false by default, picks BufferedContent over a plain
		// GameCanvas.
		final GameCanvas form = ((Boolean) ConfigStore.getOrDefault("app","buffer_form",Boolean.FALSE)).booleanValue() ? new BufferedContent(container1) : new GameCanvas(container1);
		form.setPicture(PictureLoader.createFromName((String) ConfigStore.getOrDefault("melib","icon",null)));
		{
			new FrameDisplay(form,resources.getString(1,null)).show();
		}
		form.backend.onEvent(new AWT_1080(),command);
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Methods">
	// <editor-fold defaultstate="collapsed" desc="Public Methods">
	/**Logs the reported throwable and shows it in an error popup.*/
	@Override
	public final void onEvent(int type,Object param,Object userData)
	{
		String locBuffer;
		// Both casts sit outside the try, so a param of another type throws a ClassCastException
		// to the caller.
		final Throwable th = (Throwable) param;
		final ActionDispatcher controller = (ActionDispatcher) userData;
		// Interruptions end the method with no log entry and no popup.
		if(th instanceof InterruptedException)
			return;
		try
		{
			locBuffer = FontLoader.describeError(th);
			final StackTraceElement[] traces;
			// The first stack frame is logged only when the trace is non-empty, so an empty trace
			// never causes an index error.
			if((traces = th.getStackTrace()) == null || traces.length == 0)
				Log.log((byte) 4,locBuffer);
			else
				Log.log((byte) 4,locBuffer,traces[0]);
			PopupMenu.createMenu(controller.resources.getString(1205,null),locBuffer,controller.resources.getString(1203,null)).showAt(controller.session.getWorkspace(),-1,-1,false);
		}
		catch(Exception uncheck)
		{
			// Failures while reporting are swallowed, and they trip an error only when assertions
			// are enabled.
			assert false;
		}
	}
	// </editor-fold>
	// </editor-fold>
}
