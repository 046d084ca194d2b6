/*
 * A marker bar whose canMove answer is whatever canJump returns for the same arguments.
 */
package lib;

public final class DefaultMarkerBar extends MarkerBar {

	DefaultMarkerBar() {
	}

	@Override
	public final boolean canMove(int primary, int clicks, int modifiers) {
		return this.canJump(primary, clicks, modifiers);
	}

}
