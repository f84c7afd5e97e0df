package em.app.tracker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics tracker (not served here): it logs the screen it is started for.
 */
public class EmTracker {
    private final String screen;

    private EmTracker(String screen) {
        this.screen = screen;
    }

    public static EmTracker getInstance(Context context, String company, String app, String screen, String trackerAppId, boolean debug) {
        return new EmTracker(screen);
    }

    public void getTracker() {
        Log.i("EmTracker", "screen " + screen);
    }
}
