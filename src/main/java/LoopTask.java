import java.util.TimerTask;

public final class LoopTask extends TimerTask {
	public GameCanvas canvas;

	public LoopTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		long then = System.currentTimeMillis();
		canvas.onTimerTick();
		long now = System.currentTimeMillis();

		// The time spent in the tick is subtracted from the tick period to keep the rate steady.
		long delay = canvas.tickMillis - (now - then);
		if (delay < 0L) {
			delay = 10L;
		}

		// If the timer has not been canceled...
		if (canvas.timer != null) {
			canvas.timerTask = new LoopTask(canvas);
			canvas.timer.schedule(canvas.timerTask, delay);
		}
	}
}
