/*
 * Removes its layer from its track when the event data string equals the action string.
 */
package lib;

final class NameMatchCallback implements EventListener {

	private Layer layer;

	NameMatchCallback(final Layer offset) {
		this.layer = offset;
	}

	@Override
	public final void onEvent(final int type, final Object eventData, final Object action) {
		if(((String) eventData).equals((String) action)) {
			this.layer.remove();
		}
	}
}
