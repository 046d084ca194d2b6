/*
 * Reads the time parsed by the source TimeEditor and sets it on the ScaleNumber given as data,
 * passing the event type along.
 */
package lib;

final class EventForwarder implements EventListener {

	EventForwarder() {
	}

	@Override
	public final void onEvent(int type, Object src, Object data) {
		((ScaleNumber) data)
			.setValueAt(((TimeEditor) src)
				.parseTime(), type, true);
	}

}
