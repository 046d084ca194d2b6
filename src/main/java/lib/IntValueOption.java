/*
 * When rendered, passes the chosen flag to the grabber as its scale flags.
 */
package lib;

public class IntValueOption extends IntOption {

	@Override
	public final void onRender(FilteredFrameGrabber target, int arg_target) {
		target.setScaleFlags(value);
	}

}
