import java.util.TimerTask;

public final class LoopTask extends TimerTask {
	public GameCanvas loop;

	public LoopTask(GameCanvas loop) {
		this.loop = loop;
	}

	public final void run() {
		long then = System.currentTimeMillis();
		loop.onTimerTick();
		long now = System.currentTimeMillis();

		// titleHeight serves as the tick period; the time spent in the tick is subtracted to keep
		// the rate steady.
		long delay = loop.titleHeight - (now - then);
		if (delay < 0L) {
			delay = 10L;
		}

		// If the timer has not been canceled...
		if (loop.timer != null) {
			loop.timerTask = new LoopTask(loop);
			loop.timer.schedule(loop.timerTask, delay);
		}
	}
}
