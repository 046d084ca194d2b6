/*
 * An image button that keeps the pressed button in offset while held. A jump, a long press or a
 * focus loss clears it back to 0. getHoldSeekMs reads the hold delay from the app config,
 * defaulting to 200.
 */
package lib;

public final class HoldSeekButton extends ImageButton {

	public static int getHoldSeekMs() {
		return ((Integer) ConfigStore.getOrDefault("app", "ms_hold_seek", Integer.valueOf(200))).intValue();
	}

	public int offset;

	HoldSeekButton() {
		offset = 0;
	}

	@Override
	public final boolean isInside(int button, int clickCount, int extra) {
		// Remembers the pressed button and passes it on negated
		fire(-(this.offset = button), clickCount, extra);
		return true;
	}

	@Override
	public final boolean canJump(int x, int y, int modifiers) {
		this.offset = 0;
		return true;
	}

	@Override
	public final boolean onLongPress() {
		this.offset = 0;
		return super.onLongPress();
	}

	@Override
	public final void onFocusLost() {
		this.offset = 0;
		super.onFocusLost();
	}

}
