/*
 * Compound button that inflates icon_long_button into itself and copies the XML text and icon
 * attributes onto the inner insideView TextView, placing the icon at the left. The icon is always
 * tinted with reversed_text_color, regardless of night mode, and the view is made clickable and
 * focusable. findCachedView memoizes findViewById lookups by id.
 */
package com.valnovo.mobileclient.view

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.brisazo.resources.IdRes
import com.brisazo.fieldwarrior.R
import com.valnovo.mobileclient.utils.ThemeResources
import java.util.HashMap
import android.content.Context

class IconLongButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Created on the first lookup. A null result from findViewById is stored but searched for
     * again on the next call.
     */
    private var viewCache: HashMap<Int, View>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.icon_long_button, this, true)
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.IconLongButton)
            val indexCount = typedArray.indexCount
            for (index in 0 until indexCount) {
                // getIndex gives the position within the styleable array, so 0 and 1 follow the
                // order of attributes declared for IconLongButton.
                when (val attr = typedArray.getIndex(index)) {
                    // text
                    0 -> (findCachedView(IdRes.ViewId.insideView) as TextView).text = typedArray.getString(attr)

                    // icon
                    1 -> {
                        val drawable = typedArray.getDrawable(attr)
                        // setCompoundDrawables uses the drawable's current bounds, so without this
                        // the icon would have zero size.
                        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                        (findCachedView(IdRes.ViewId.insideView) as TextView).setCompoundDrawables(drawable, null, null, null)
                    }
                }
            }
            // Returns the array to the framework pool; it must not be read after this.
            typedArray.recycle()
        }

        // Runs after the attributes so that an icon set from XML gets tinted; with no icon the
        // loop does nothing.
        tintCompoundIcons(findCachedView(IdRes.ViewId.insideView) as TextView, R.attr.reversed_text_color)

        isClickable = true
        isFocusable = true
    }

    private fun tintCompoundIcons(view: TextView, colorAttr: Int) {
        for (drawable in view.compoundDrawables) {
            if (drawable != null) {
                tintDrawable(drawable, view.context, colorAttr)
            }
        }
    }

    private fun tintDrawable(drawable: Drawable, context: Context, colorAttr: Int) {
        val color = ThemeResources.getThemeColor(context, colorAttr)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP)
        }
    }

    fun findCachedView(id: Int): View? {
        var view: View?
        if (viewCache == null) {
            viewCache = HashMap()
        }
        view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
