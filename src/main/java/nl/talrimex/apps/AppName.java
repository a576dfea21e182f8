package nl.talrimex.apps;

import android.content.Context;

/**
 * The app's name, for texts that have no track to name.
 */
public class AppName {

    public static int getResId(Context context) {
        // This is 0 when the label is a plain string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String get(Context context, int resId) {
        // A resId of 0 falls back to the loaded label.
        return resId != 0 ? context.getString(resId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
