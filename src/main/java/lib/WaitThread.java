/*
 * A daemon thread that waits twice the hold-seek period, then moves the clip's player by step each
 * period while the button offset stays 1 and the player runs.
 */
package lib;

final class WaitThread extends Thread {

	private final HoldSeekButton source;
	private final int step;
	private final int period;

	private Clip player;

	public WaitThread(final Clip audioTrackClip, final HoldSeekButton btn2, final int player) {
		super();
		this.player = audioTrackClip;
		this.source = btn2;
		this.step = player;
		this.period = HoldSeekButton.getHoldSeekMs();
		this.setDaemon(true);
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(this.period << 1);
			final Player pl = this.player.getOrCreatePlayer(null);
			while (this.source.offset == 1) {
				if (!pl.running) {
					break;
				}
				// Moves and sleeps happen only while the state is 0; otherwise the loop repeats
				// without sleeping.
				if (((FilterBase) this.player.getOrCreatePlayer(null)).state == 0) {
					pl.moveBy(this.step);

					Thread.sleep(this.period);
				}
			}
		}
		catch (final Exception e) {
			Log.log((byte) 4, e);
		}
	}
}
