/*
 * Recolors drawables with the theme's icon_color attribute, but only while
 * FragmentHostActivity.nightMode is set; otherwise drawables are left untouched. tintCompoundIcons
 * passes each non-null compound drawable of a TextView (left, top, right, bottom) to tintDrawable.
 */
package com.valnovo.mobileclient.utils

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.brisazo.fieldwarrior.R
import com.valnovo.mobileclient.activity.FragmentHostActivity

object IconColorTinter {

    fun tintCompoundIcons(view: TextView) {
        for (drawable in view.compoundDrawables) {
            if (drawable != null) {
                tintDrawable(drawable, view.context)
            }
        }
    }

    fun tintDrawable(drawable: Drawable, context: Context) {
        if (FragmentHostActivity.nightMode) {
            val color = ThemeResources.getThemeColor(context, R.attr.icon_color)
            // SRC_ATOP keeps the drawable's alpha shape and paints it in the single color. API 29
            // and up use the platform filter, older versions the AndroidX compat one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
            } else {
                drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP)
            }
        }
    }
}
