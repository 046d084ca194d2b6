/*
 * A row of buttons for one layer: a plus button first, then one image button per effect in the
 * layer's children. Each effect button is tagged with its effect and wired to the shared
 * dispatcher.
 */
package lib;

public final class ChannelAddPanel extends FocusContainer {
  public final StringTable manager;
  private final ActionDispatcher plusIcon;

  public ChannelAddPanel(StringTable strings, ActionDispatcher dispatcher) {
    layout = new FlexLayout((byte) 18);
    manager = strings;
    plusIcon = dispatcher;
    loadIcon(dispatcher);
  }

  private void loadIcon(ActionDispatcher dispatcher) {
    FontLoader.addButton(dispatcher, manager, "plus.png", this, 10000000);
  }

  /**
   * Rebuilt from scratch on every call; every effect button sends the same value, so only the tag
   * tells them apart.
   */
  public final void layoutItems(Layer layer) {
    ObjectList2 effects = layer.children;
    removeAll();
    loadIcon(plusIcon);
    for (Effect item : (Iterable<Effect>) effects.elements()) {
      ImageButton button;
      (button = new ImageButton()).setImage(item.renderIcon(manager, layer), true);
      button.style.setBaseColors(0, 1193046);
      ((Button)button).tag = item;
      button.scaleType = 2;
      button.setToolTip(item.describe(layer, manager, new CharBuffer()));
      button.setListener(plusIcon, Integer.valueOf(100000000));
      add(button, -1);
    }

    markDirtyFrom(this);
  }
}
