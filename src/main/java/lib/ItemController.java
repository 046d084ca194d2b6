/*
 * Routes numeric player commands to a ScenePlayer that is created on demand and to the
 * ScenePlayerPanel it draws into. handleCommand is a single switch inside an endless loop. Most
 * cases return directly, but -18 rewrites the command to -41 and loops again, so a reload ends on
 * the same reschedule-and-reset path. The panel is set only by -34 and the player only by 315–317,
 * so -34 must run before any case that uses panel, and a player command needs a 315–317 first.
 * Commands with no case are logged.
 */
package lib;

import java.io.File;

public final class ItemController {
  /**
   * The track whose dispatcher supplies the project file, the session and the string resources.
   */
  private final MediaTrack track;

  /**
   * Null until the first -34. After that it is never replaced.
   */
  private ScenePlayerPanel panel;
  /**
   * Null until a 315–317 command creates it. Stopping it does not clear it, so later commands can
   * reuse the same player.
   */
  public ScenePlayer playback;

  ItemController(MediaTrack track){
    this.track = track;
  }

  /**
   * media is read only by -34 and -18, for its project file. v is cast to a different widget type
   * in each case that uses it.
   */
  final void handleCommand(int command, MediaTrack media, Layer source, Button v){
    // -18 reloads the player and then goes on as -41
    for(;;){
    switch(command){

    // Stop keeps the player object, so a later 315–317 reuses it instead of building a new one.
    case Integer.MIN_VALUE:
    case -33:
      if(playback != null) playback.stop();
      return;

    // There is no break here: creating the player falls into -41, so a new or existing player is
    // always rescheduled, paused and reset.
    case 315:
    case 316:
    case 317:
      if(playback == null){
        // Takes panel as it stands, which is why -34 has to have run first.
        playback = new ScenePlayer(track.dispatcher.fileOps, panel);
        playback.configure();
      }

    case -41:
      if(playback == null) return;

      playback.rebuildSchedule();
      playback.pause();
      playback.reset();

      // Clears the marker bar's secondary state after every reset. This needs a non-null panel.
      panel.getSession().getPlayerView().createMarkerBar().setSecondary(false, false);
      return;

    case -40:
      if(playback == null) return;
      // -40 and -39 show the frame at the source layer's index and differ only in the boolean
      // flag.
      panel.showFrame(playback.indexOf(source), false);
      return;

    case -39:
      if(playback == null) return;
      panel.showFrame(playback.indexOf(source), true);
      return;

    case -36:
      if(playback == null) return;
      // v must be a ScaleNumber. Its current value is the seek position.
      playback.seekTo(((ScaleNumber)v).current, panel.getSession().getPlayerView().createMarkerBar().isEnabled());
      return;

    case -35:
      return;

    case -34:
      // Only the first -34 does any work. Later ones break out of the switch and return without
      // changing anything.
      if(panel == null){
        panel = track.dispatcher.session.getWorkspace().getPanelOne().scrollBar.getPanel();
        ProjectFile work = media.dispatcher.fileOps;

        // Sizes the frame to the project's width, height and background colour.
        panel.setFrameSize(work.width, work.height, work.backgroundColor);
        return;
      }
      break;

    case -18:
      {
      // With no player, only the frame is resized before the -41 path, and that path then returns
      // at once.
      if(playback != null){
        playback.stop();
        playback.configure();
      }

      ProjectFile work = media.dispatcher.fileOps;
      panel.setFrameSize(work.width, work.height, work.backgroundColor);

      // continue re-enters the switch, so the rest of the reload runs as -41.
      command = -41;
      continue;
      }

    case 301:
      if(playback != null){
        // With no player, this breaks out and returns silently. Unlike the default case, nothing
        // is logged.
        playback.seekTo(0L, panel.getSession().getPlayerView().createMarkerBar().isEnabled());
        return;
      }
      break;

    case 304:
      if(playback == null) return;
      // v is a toggle: enabled resumes playback, disabled pauses it.
      if(((Toggleable) v).isEnabled()){
        ScenePlayer sp = playback;

        // A zero stored value means playback never started, so it becomes now plus 100 ms.
        // Otherwise it becomes now minus the stored value plus 100: now 10,000 and stored 4,000
        // give 6,100.
        if(sp.playbackTime == 0L){
          sp.playbackTime = System.currentTimeMillis() + 100L;

        }else{
          sp.playbackTime = System.currentTimeMillis() - sp.playbackTime + 100L;
        }

        if(sp.frameSink != null) sp.frameSink.resume();

        // Every active stream is resumed along with the frame sink.
        for(MediaStream stream : (Iterable<MediaStream>) sp.activeNodes.values()){
          stream.resume();
        }
        return;
      }

      playback.pause();
      return;

    case 308:
      {
    	// Builds and shows the export popup. Nothing is exported here; the buttons hand off to
    	// OverwriteHandler.
    	ExportPlan plan = new ExportPlan(track);
        Button v2 = v;
        ExportPlan plan2 = plan;

        PopupMenu pm2 = new PopupMenu();
        pm2.layout = new FlexLayout((byte) 18);
        Container b3 = new FocusContainer();
        pm2.add(b3, -1);

        Container b4 = new FocusContainer();
        b3.add(b4, -1);
  
        GridLayout gridD = new GridLayout();
        b4.layout = gridD;

        ProjectFile pf2 = plan2.project.dispatcher.fileOps;

        // These two flags decide which settings groups are added, and through that which field
        // positions the lookups below use.
        boolean vid = ExportPlan.containsTrack(plan2.items, 118);
        boolean aud = ExportPlan.containsTrack(plan2.items, 97);

        if(vid){
          EncoderSettings.addVideoSettings(plan2.videoOutput, b4, pf2.frameRate,
              new Dimension2(pf2.width, pf2.height), plan2.project.dispatcher);
        }

        if(aud){
          EncoderSettings.addAudioSettings(plan2.audioOutput, b4, pf2.channels,
              pf2.sampleRate, vid, plan2.project.dispatcher);
        }

        EncoderSettings.bindFileFormatHandler(b4, vid);

        DividerLine ras = new DividerLine(1);
        gridD.addItem(0, ras);
        b4.add(ras, -1);

        StringTable strings = plan2.project.dispatcher.resources;
        TextLabel label = new TextLabel().setTextAndRefresh(strings.getString(10918, null), true, true);
        gridD.addItem(0, label);
        b4.add(label, -1);

        PanelItem est = new PanelItem();
        b4.add(gridD.setItem(1, gridD.getRowCount() - 1, est.setTextAndRefresh(strings.getString(10919, null), true, true)), -1);

        TextField videoField;
        ValueAttribute slider;

        if(vid){
          // Fields are picked by position among b4's descendants. The audio index changes with
          // vid, so these lookups depend on how many fields each settings helper adds.
          videoField = (TextField) ViewHelper.findNthOfType(b4, TextField.class, 3, 0);
          slider = (ValueAttribute) ViewHelper.findNthOfType(b4, ValueAttribute.class, 0, 0);
        }else{
          videoField = null;
          slider = null;
        }

        TextField audioField;

        if(aud){
          audioField = vid ?
            (TextField) ViewHelper.findNthOfType(b4, TextField.class, 6, 0) :
            (TextField) ViewHelper.findNthOfType(b4, TextField.class, 2, 0);
        }else{
          audioField = null;
        }

        // One SizeEstimator serves all three inputs. Each input gets its own CompositeListener
        // that forwards to it.
        EventListener l = new SizeEstimator(plan2, slider, pf2, videoField, audioField, est);

        if(videoField != null){
          CompositeListener l2 = new CompositeListener();
          videoField.addListener(l2);
          l2.addListener(l);
        }

        if(audioField != null){
          CompositeListener l2 = new CompositeListener();
          audioField.addListener(l2);
          l2.addListener(l);
        }
  
        if(slider != null){
          CompositeListener l2 = new CompositeListener();
          slider.addListener(l2);
          l2.addListener(l);
        }

        // Runs the estimate once so the label is filled before any edit.
        l.onEvent(0, null, null);
        pm2.add(new DividerLine(1), -1);

        strings = plan2.project.dispatcher.resources;

        Container b5 = new FocusContainer();
        pm2.add(b5, -1);

        b5.layout = new AlignRule((byte)4);
        Container b6 = new FocusContainer();
        b5.add(b6, -1);

        b6.layout = new FlexLayout((byte) 1);
        b6.setPreferredSize(-100, -1, false);
        b6.add(new TextLabel().setTextAndRefresh(strings.getString(6001, null), true, true), -1);

        // The default output path is the project file's folder joined with its base name.
        b6.add(new FileChooserField(1, null).chooseFile(new File(FileUtils.join(new String[] {pf2.projectFile.getParent(),
            FileUtils.getBaseName(pf2.projectFile.getName())}))), -1);

        Container b7 = new FocusContainer();
        b5.add(b7, -1);
        b7.layout = new FlexLayout((byte) 1);
        // Both buttons share one handler and are told apart by the Integer tag passed with
        // setListener.
        OverwriteHandler s2 = new OverwriteHandler(plan2, strings);

        b7.add(new TextButton().setAlignment(2).setTextAndRefresh(strings.getString(1002, null), true, true)
            .setListener(s2, Integer.valueOf(1002)), -1);

        // At this point the last child is the first button, so both buttons take the width of the
        // longer text.
        b7.add(new TextButton().setAlignment(2).setTextAndRefresh(strings.getString(1204, null), true, true)
            .adoptLongerText((TextLabel) b7.getChild(b7.childCount() - 1))
            .setListener(s2, Integer.valueOf(1204)), -1);

        pm2.showAt(v2, -1, -1, false);
        return;
      }

    case 313:
      if(playback != null){
        // v must hold a Float value. The marker bar's enabled flag is passed through with the new
        // rate.
        ValueAttribute slider = (ValueAttribute) v;
        playback.setRate(((Float) slider.getCurrentValue()).floatValue(),
            panel.getSession().getPlayerView().createMarkerBar().isEnabled());
        return;
      }
      break;

    case 318:
      {
      ScenePlayer sp = playback;
      if(sp == null) return;
      boolean compressed = ((Toggleable) v).isEnabled();

      sp.streaming = compressed;

      // Only a SharedOutput frame sink is enabled or disabled to match the flag.
      if(sp.frameSink != null && sp.frameSink instanceof SharedOutput){
        sp.frameSink.setEnabled(compressed);
      }

      // Under exclusive audio focus, turning the toggle on also clears the secondary state on the
      // workspace's player layout.
      if(AudioFocusProcessor.isExclusiveFocus() && ((Toggleable) v).isEnabled()){
        track.dispatcher.session.getWorkspace().getPanelOne().getTrackView().getPlayerView().getLayout().setSecondary(false, false);
        return;
      }
      break;
      }

    default:
      // Logs the command and its source layer, then falls out of the loop.
      Log.log((byte) 6, getClass(), Integer.valueOf(command), source);
      break;
    }
    // Any break lands here and leaves the loop. Only -18 uses continue.
    return;
    }

  }

}
