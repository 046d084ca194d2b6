/*
 * Holds a layer, three times and a flag, and passes them to updateRange when the event fires;
 * event type 0 passes the stored stop time, and any other type passes the layer's current length.
 */
package lib;

final class ConfirmCallback implements EventListener {

	private Layer layer;
	private final long startTime, endTime, stopTime;
	private final boolean keep;

	ConfirmCallback(final Layer trackViewContainer, final long begin, final long time, final long end, final boolean dlg) {
		this.layer = trackViewContainer;
		this.startTime = begin;
		this.endTime = time;
		this.stopTime = end;
		this.keep = dlg;
	}

	@Override
	public final void onEvent(final int type, final Object eventData, final Object pl) {
		if (type == 0) {
			this.layer.updateRange(this.startTime, this.endTime, this.stopTime, this.keep);
		}
		else {
			this.layer.updateRange(this.startTime, this.endTime, this.layer.length, this.keep);
		}
	}
}
