package nl.talrimex.apps;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    /**
     * Handler() takes the looper of the thread that creates the timer.
     */
    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The task is rescheduled after each run, so it repeats until stop().
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing the tick first means calling start twice does not double the ticks; the first
        // run comes after half a second.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
