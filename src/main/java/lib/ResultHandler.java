/*
 * Handles both popup buttons: each closes the menu, and only an ActionDispatcher in data also
 * hands the active tab to the chosen format's populateDetails.
 */
package lib;

final class ResultHandler implements EventListener
{
  private final ObjectList2 handlers;
  private final Layer context;
  private final BaseWidget parent;
  
  ResultHandler(ObjectList2 formats, Layer ffcc, BaseWidget comp) {handlers = formats; parent = comp; context = ffcc;};

  @Override
  public final void onEvent(int id, Object source, Object data)
  {
    BaseWidget comp = (BaseWidget)source;
    if(data instanceof ActionDispatcher)
    {
      // Three levels up from a button: its row, saveFields, then the menu.
      PopupMenu optionsMenu = (PopupMenu)ViewHelper.getAncestor(comp, 3);
      optionsMenu.close2(true);

      Container mainArea = (Container)(optionsMenu.getChild(0));
      Container contAlternate = (Container)(mainArea.getChild(0));
      TabGroup tabView = (TabGroup)(mainArea.getChild(mainArea.childCount() - 1));

      // The first radio button gives the checked index within its group, which indexes handlers in
      // creation order.
      RadioBox formatButton = (RadioBox)(contAlternate.getChild(0));
      ((PanelBuilder)handlers.get(RadioBox.findCheckedIndex(formatButton))).populateDetails((Container)(tabView.activeTab), (ActionDispatcher)data, context, parent);
    }
    else ((PopupMenu)ViewHelper.getAncestor(comp, 3)).close2(true);
  };
};
