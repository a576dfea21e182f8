package nl.talrimex.apps;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public class ThemeUtils {

    /**
     * The resource an attribute of the theme names, or 0.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false the value holds the reference itself, so only an attribute that
        // names a resource gives its id. A literal colour gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context wrapContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour an attribute of the theme gives, or 0.
     */
    public static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            // A missing attribute gives 0, which is a fully transparent colour.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour dimmed as the theme dims disabled things.
     */
    public static int getInactiveColor(Context context, int color) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha;
        try {
            // Themes without disabledAlpha dim to half.
            alpha = array.getFloat(0, 0.5f);
        } finally {
            array.recycle();
        }
        // Scales only the alpha byte; >>> avoids sign extension. For 0xFF112233 at 0.5, 255 * 0.5
        // = 127.5 truncates to 0x7F, giving 0x7F112233.
        return ((int) ((color >>> 24) * alpha) << 24) | (color & 0xFFFFFF);
    }
}
