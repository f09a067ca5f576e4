/*
 * Static helpers that read values out of a Context's theme: text size and color from a text
 * appearance style, and dimensions, colors and drawables named by theme attributes. Each
 * TypedArray is recycled after its value is read. getLocalizedString builds a Resources object for
 * the locale LocaleUtils reports, so its strings follow that locale rather than the context's.
 */
package com.valnovo.mobileclient.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import com.valnovo.mobileclient.FieldWarriorApplication;

import java.util.Locale;

public final class ThemeResources {

    public static int getThemeTextSize(Context context, int textAppearanceStyleRes) {
        int[] array = {
                android.R.attr.textSize
        };

        TypedArray arr = context.getTheme().obtainStyledAttributes(textAppearanceStyleRes, array);
        // Falls back to 12 pixels when the style sets no textSize.
        int dimen = arr.getDimensionPixelSize(0, 12);
        arr.recycle();
        return dimen;
    }

    public static int getThemeTextColor(Context context, int textAppearanceStyleRes) {
        int[] array = {
                android.R.attr.textColor
        };

        TypedArray arr = context.getTheme().obtainStyledAttributes(textAppearanceStyleRes, array);
        // Black when the style sets no textColor.
        int color = arr.getColor(0, Color.BLACK);
        arr.recycle();
        return color;
    }

    public static float getThemeDimension(Context context, int dimenAttribute) {
        int[] attrsToFetch = new int[]{dimenAttribute};
        TypedArray attrsArray = context.getTheme().obtainStyledAttributes(attrsToFetch);
        // The attribute must point to a dimension resource; its id, 0 when absent, goes straight
        // to getDimension.
        int resId = attrsArray.getResourceId(0, 0);
        float dimenVal = context.getResources().getDimension(resId);
        attrsArray.recycle();
        return dimenVal;
    }

    public static int getThemeColor(Context context, int colorAttribute) {
        return getColorFromAttr(context, colorAttribute, 0);
    }

    public static int getColorFromAttr(Context context, int colorAttribute, int attributeStyleSet) {
        TypedArray attrsArray;
        // A non-zero style is searched for the attribute; 0 means the theme's own attributes are
        // used.
        if (attributeStyleSet != 0) {
            attrsArray = context.getTheme().obtainStyledAttributes(attributeStyleSet, new int[]{colorAttribute});
        } else {
            attrsArray = context.getTheme().obtainStyledAttributes(new int[]{colorAttribute});
        }
        int resId = attrsArray.getResourceId(0, 0);
        int colorVal = context.getResources().getColor(resId);
        attrsArray.recycle();
        return colorVal;
    }

    public static Drawable getThemeDrawable(Context context, int drawableAttribute) {
        return getDrawableFromAttr(context, drawableAttribute, 0);
    }

    public static Drawable getDrawableFromAttr(Context context, int drawableAttribute, int attributeStyleSet) {
        TypedArray attrsArray;
        if (attributeStyleSet != 0) {
            attrsArray = context.getTheme().obtainStyledAttributes(attributeStyleSet, new int[]{drawableAttribute});
        } else {
            attrsArray = context.getTheme().obtainStyledAttributes(new int[]{drawableAttribute});
        }
        int resId = attrsArray.getResourceId(0, 0);
        // Loads, with no theme, the drawable resource the attribute references.
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resId, null);
        attrsArray.recycle();
        return drawable;
    }

    @SuppressWarnings("deprecation")
    public static String getLocalizedString(int stringResId, Object... formatArgs) {
        Locale currentLocale = LocaleUtils.getCurrentLocale();
        // Create a separate configuration for the language in question
        Context appContext = FieldWarriorApplication.getAppContext();
        DisplayMetrics localeDisplayMetrics = new DisplayMetrics();
        ((android.view.WindowManager) appContext
                .getSystemService(appContext.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(localeDisplayMetrics);
        android.content.res.Configuration customConfiguration
                = appContext.getResources().getConfiguration();
        // The locale is set on the configuration taken from the app's resources, then combined
        // with the app's assets and the current display metrics.
        customConfiguration.locale = currentLocale;
        // Grab the resources using the custom configuration.
        Resources currentResources =
                new Resources(appContext.getAssets(),
                        localeDisplayMetrics,
                        customConfiguration);
        return currentResources.getString(stringResId, formatArgs);
    }

    public static int getThemeDimensionPixels(Context context, int attr) {
        if (context == null) {
            return 0;
        }
        TypedValue outVal = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // resolveRefs true follows references to a final value; if the theme lacks the attribute,
        // 0 is returned, just as for a null context.
        boolean wasAttr = theme.resolveAttribute(attr, outVal, true);
        if (wasAttr) {
            // Converts the complex dimension to whole pixels, so 8dp on a display of density 2.0
            // gives 16.
            int dimensionPixelSize = TypedValue.complexToDimensionPixelSize(outVal.data, context.getResources().getDisplayMetrics());
            return dimensionPixelSize;
        }
        return 0;
    }
}
