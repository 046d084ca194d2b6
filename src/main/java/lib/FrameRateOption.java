/*
 * A double option used as a timing gate. minValue defaults to the target clip's scale, applyValues
 * derives a step in milliseconds from it, and handleEvent moves nextTime forward by that step.
 */
package lib;

public class FrameRateOption extends DoubleOption {

	public double nextTime = 0;

	@Override
	public final void addProperties(StringTable resources, FocusContainer props, GridLayout buttonPanel, Layer target, ActionDispatcher dispatch) {
		if (minValue < 0.0) {
			minValue = ((ScaledClip) target).scale;
		}
		super.addProperties(resources, props, buttonPanel, target, dispatch);
	}

	@Override
	public final void applyValues(Container extras, Layer target, ActionDispatcher dispatch, boolean validate) {
		super.applyValues(extras, target, dispatch, validate);
		// For example, a minValue of 25 gives a step of 40.0.
		step = 1000.0 / minValue;
	}

	@Override
	public final boolean handleEvent(Frame2 event, long eventTime) {
		double next, time;
		boolean report;
		report = true;

		// Once the event time passes nextTime, nextTime moves on by one step and false is
		// returned; otherwise true is returned and nextTime stays.
		if (eventTime > (time = (next = nextTime))) {
			next += step;
			report = false;
		}
		nextTime = next;

		return report;
	}

}
