/*
 * Builds a popup where the user picks one export format, each supplied by a PanelBuilder subclass
 * that fills its own tab, then chooses a target file and confirms or cancels. ResultHandler and
 * resolveFile find widgets by child position, so the order of adds here must stay as it is.
 */
package lib;

import java.io.File;

/* abstract comps. */
public abstract class PanelBuilder
{
  abstract int getIndex();
  abstract void populate(Container parent, ActionDispatcher res, Layer ffcc);
  abstract void populateDetails(Container detailsArea, ActionDispatcher exRes, Layer exFFCC, BaseWidget refComp);
  
  public static void buildPanel(BaseWidget comp, Layer ffcc, ActionDispatcher res, ObjectList2 formats)
  {
    final StringTable localRes = res.resources;

    PopupMenu optionsMenu = new PopupMenu();
    optionsMenu.layout = new FlexLayout((byte) 18);
    optionsMenu.style.setPadding(4, 4, 4, 4, false);

    Container mainArea = new FocusContainer();
    optionsMenu.add(mainArea, -1);
    mainArea.layout = new FlexLayout((byte) 2);

      FocusContainer contAlternate = new FocusContainer();
      mainArea.add(contAlternate, -1);
      contAlternate.style.setColors(-1, -14474461, -1, -14474461, 1193046, 1193046).setPadding(5, 5, 10, 10, false);
      contAlternate.layout = new FlexLayout((byte) 18);

        TabGroup tabView = new TabGroup();
        // Added after contAlternate, so it is mainArea's last child, which ResultHandler relies
        // on.
        mainArea.add(tabView, -1);

      ObjectList formatComps = new ObjectList();
      // Buttons are added in the order of formats, so the checked button's index selects the
      // matching PanelBuilder in ResultHandler.
      for(PanelBuilder type : (Iterable<PanelBuilder>)formats.elements())
      {
        BaseWidget container = new FocusContainer();
        RadioBox formatButton = new RadioBox();
        // Each format uses two consecutive strings: getIndex() for the label and getIndex() + 1
        // for the tooltip.
        formatButton.setTextAndRefresh(res.resources.getString(type.getIndex() + 0, null), true, true);
        formatButton.setToolTip(res.resources.getString(type.getIndex() + 1, null));
        formatButton.setCaption(formatButton.describe());

        // Sharing formatComps puts all format buttons in one group.
        formatButton.setGroup(formatComps);
        contAlternate.add(formatButton, -1);
        tabView.addView((Toggleable)formatButton, container);
        type.populate((Container)container, res, ffcc);
      };
      optionsMenu.add(new DividerLine(1), -1);
      
      /* exit sequence */
      ResultHandler listener = new ResultHandler(formats, ffcc, comp);
      Container saveFields, decide;

      saveFields = new FocusContainer();
      optionsMenu.add(saveFields, -1);
      saveFields.layout = new AlignRule((byte) 4);

        decide = new FocusContainer();
        saveFields.add(decide, -1);
        decide.layout = new FlexLayout((byte) 1);
        decide.setPreferredSize(-100, -1, false);

          decide.add(new TextLabel().setTextAndRefresh(localRes.getString(6001, null), true, true), -1);
          // The default file is the getBaseName result of the project file's name, placed in the
          // project's directory.
          String filePath = FileUtils.getBaseName(res.fileOps.projectFile.getName());
          filePath = FileUtils.join(new String[] {res.fileOps.projectFile.getParent(), filePath});
          decide.add(new FileChooserField(1, null).chooseFile(new File(filePath)), -1);

        decide = new FocusContainer();
        saveFields.add(decide, -1);
        decide.layout = new FlexLayout((byte) 1);

          // The confirm button passes res to setListener and the cancel button passes null;
          // ResultHandler only runs a format when its data is an ActionDispatcher.
          decide.add(new TextButton().setAlignment(2).setTextAndRefresh(localRes.getString(1002, null), true, true).setListener(listener, res), -1);
          decide.add(new TextButton().setAlignment(2).setTextAndRefresh(localRes.getString(1204, null), true, true).adoptLongerText((TextLabel)decide.getChild(decide.childCount() - 1)).setListener(listener, null), -1);

      optionsMenu.showAt(comp, -1, -1, false);
  };
  
  public static File resolveFile(Container c, int i)
  {
    // Path {2, 0, 1}: the menu's third child saveFields, its first row, then that row's second
    // child, the FileChooserField after the label.
    return ((FileChooserField)ViewHelper.getDescendant((PopupMenu)ViewHelper.getAncestor(c, i), new int[] {2, 0, 1})).file;
  }
};
