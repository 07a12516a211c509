package r5;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Holds work back for a while after an open-measurement session ends: postWhenReleased runs it at
 * once, or on the main thread once the time set by delay has passed.
 */
public class OmTimer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero until delay is first called, so until then work runs at once.
     */
    private long releaseTime;

    public void delay(long millis) {
        releaseTime = SystemClock.uptimeMillis() + millis;
    }

    public void postWhenReleased(Runnable work) {
        if (SystemClock.uptimeMillis() >= releaseTime) {
            // Runs on the caller's thread, which need not be the main one.
            work.run();
        } else {
            // postAtTime uses the uptimeMillis clock, the same clock releaseTime is set on.
            mainHandler.postAtTime(work, releaseTime);
        }
    }
}
