package lib;

final class ResultHandler implements ActionHandler
{
  private final ItemList handlers;
  private final ExportContext context;
  private final Widget parent;
  
  ResultHandler(ItemList formats, ExportContext ffcc, Widget comp) {handlers = formats; parent = comp; context = ffcc;};

  @Override
  public final void onEvent(int id, Object source, Object data)
  {
    ViewNode comp = (ViewNode)source;
    if(data instanceof ResourceSet)
    {
      PopupMenu optionsMenu = (PopupMenu)ViewHelper.getAncestor(comp, 3);
      optionsMenu.close2(true);

      Container mainArea = (Container)(optionsMenu.getChild(0));
      Container contAlternate = (Container)(mainArea.getChild(0));
      TabGroup tabView = (TabGroup)(mainArea.getChild(mainArea.childCount() - 1));

      RadioBox formatButton = (RadioBox)(contAlternate.getChild(0));
      ((PanelBuilder)handlers.get(RadioBox.findCheckedIndex(formatButton))).populateDetails((Container)(tabView.activeTab), (ResourceSet)data, context, parent);
    }
    else ((PopupMenu)ViewHelper.getAncestor(comp, 3)).close2(true);
  };
};
