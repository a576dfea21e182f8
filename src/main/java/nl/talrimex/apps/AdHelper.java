package nl.talrimex.apps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is "none" for this app: it shows no ad and hides the place a
 * banner would take.
 */
public class AdHelper {

    /**
     * A null layout is skipped; otherwise the banner's place is collapsed so it takes no space.
     */
    public static void setup(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
