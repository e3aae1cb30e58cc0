// Stand-in for com.sloop.utils.fonts.FontsManager (a small font library that Maven Central does not
// serve): loads one typeface from the assets and sets it on every TextView of a view tree.
package com.sloop.utils.fonts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontsManager {
    public static Typeface defaultTypeface = null;

    private FontsManager() {
    }

    /** Loads the typeface at the given assets path, e.g. "fonts/ltjh.TTF", as the default. */
    public static void initFormAssets(Context context, String fontPath) {
        defaultTypeface = Typeface.createFromAsset(context.getAssets(), fontPath);
    }

    public static void changeFonts(Activity activity) {
        changeFonts(activity.getWindow().getDecorView());
    }

    /** Sets the default typeface on the view and every TextView below it; nothing before init. */
    public static void changeFonts(View view) {
        if (defaultTypeface == null || view == null) {
            return;
        }
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(defaultTypeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                changeFonts(group.getChildAt(i));
            }
        }
    }
}
