/*
 * Popup menu listener that closes the menu. It copies the chosen button's text into the owning
 * TextSelector only when the text differs, so no extra refresh happens.
 */
package lib;

final class SelectListener implements EventListener {
    private TextSelector owner;
    private SelectListener(final TextSelector owner) { this.owner = owner; }
    @Override public final void onEvent(final int e, final Object source, final Object menu) {
        ((PopupMenu)menu).close2(true);
        if(!((TextButton)source).describe().equals(this.owner.describe())) this.owner.setTextAndRefresh(((TextButton)source).describe(), true, true);
    }
    SelectListener(final TextSelector owner, final byte b) { this(owner); }
}
