package nl.talrimex.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets their content, titles their action bar, hands them the
 * theme's colours and lets the user open the app's other screens from the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The options menu group of the entries that open the other screens. */
    private static final int SCREENS_GROUP = 0x5C;

    /**
     * Tells whether a feature is on; an ad feature is on only with an ad network.
     */
    public static class FeatureFlag {
        /**
         * Off for a null or empty network and for "none", so "none" gives false.
         */
        public boolean isEnabled(Context context, String network) {
            return network != null && network.length() > 0 && !"none".equals(network);
        }
    }

    /** The class names of the app's screens. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean isFeatureEnabled();

    protected abstract void setContentLayout();

    /**
     * Called once the screen has made its views, with its colours; -1 keeps a colour as the layout
     * has it.
     */
    protected abstract void applyThemeColors(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set here, so its views exist when onPostCreate applies the colours.
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme's primary colour goes in as background; -1 leaves the text colour as the
        // layout has it.
        applyThemeColors(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads are refreshed on each resume, but only while the feature is on.
        if (isFeatureEnabled()) {
            refreshAds();
        }
    }

    public void refreshAds() {
    }

    protected void setActivityTitle(int titleResId) {
        // Without a support action bar, the title goes on the window instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Adds an entry for each of the other screens, titled with its label.
     */
    protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
        String[] classes = getActivityClasses();
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classes.length; i++) {
            // The screen that is showing gets no entry of its own.
            if (!classes[i].equals(getClass().getName())) {
                CharSequence label;
                try {
                    label = packageManager.getActivityInfo(new ComponentName(this, classes[i]), 0).loadLabel(packageManager);
                } catch (PackageManager.NameNotFoundException e) {
                    // A class the package manager cannot find is left out rather than failing the
                    // whole menu.
                    continue;
                }
                // The item id is the class's index in getActivityClasses(), which
                // onOptionsItemSelected uses to find the class again, so that array's order must
                // stay fixed.
                menu.add(SCREENS_GROUP, i, Menu.NONE, label);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only entries of the screens group open a screen; any other item goes to the superclass.
        if (item.getGroupId() == SCREENS_GROUP) {
            startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId()]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
