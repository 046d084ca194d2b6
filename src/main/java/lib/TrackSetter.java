package lib;

/**
 * Listener of the stream check boxes of {@link AudioStreamPage}: the encoder settings below the boxes
 * (the last child of the page) are shown while at least one stream is checked, as there is nothing to
 * convert without one.
 */
final class TrackSetter implements ElementVisitor {
    @Override
    public final void onEvent(int eventType, Object source, Object data) {
        Container page = ((BaseWidget) source).parent;
        boolean any = false;
        for (int i = page.childCount(); --i >= 0; ) {
            if (page.getChild(i) instanceof CheckBox && ((CheckBox) page.getChild(i)).checked) {
                any = true;
            }
        }
        page.getChild(page.childCount() - 1).setVisibleAndRefresh(any, true, false);
    }
}
