/*
 * Compound button that inflates top_icon_button and copies the XML text and icon attributes onto
 * the inner insideView TextView, placing the icon above the text. Tinting goes through
 * IconColorTinter, so the icon changes color only in night mode. The background is the theme's
 * selectableItemBackground for touch feedback, and findCachedView memoizes findViewById lookups.
 */
package com.valnovo.mobileclient.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.brisazo.resources.IdRes
import com.brisazo.fieldwarrior.R
import com.valnovo.mobileclient.utils.IconColorTinter
import java.util.HashMap

class TopIconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var viewCache: HashMap<Int, View>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.top_icon_button, this, true)
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.TopIconButton)
            val indexCount = typedArray.indexCount
            for (index in 0 until indexCount) {
                // 0 is text and 1 is icon, by their order in the TopIconButton styleable.
                when (val attr = typedArray.getIndex(index)) {
                    // text
                    0 -> (this.findCachedView(IdRes.ViewId.insideView) as TextView).text = typedArray.getString(attr)

                    // icon
                    1 -> {
                        val drawable = typedArray.getDrawable(attr)
                        // Bounds are required because setCompoundDrawables does not size the
                        // drawable itself.
                        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                        (this.findCachedView(IdRes.ViewId.insideView) as TextView).setCompoundDrawables(null, drawable, null, null)
                    }
                }
            }
            typedArray.recycle()
        }
        IconColorTinter.tintCompoundIcons(this.findCachedView(IdRes.ViewId.insideView) as TextView)

        isClickable = true
        isFocusable = true

        val outValue = TypedValue()
        // Passing true resolves theme references, so resourceId holds the final drawable resource.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    fun findCachedView(id: Int): View? {
        var view: View?
        if (viewCache == null) {
            viewCache = HashMap()
        }
        view = viewCache!![id]
        if (view == null) {
            // A missing view is cached as null and searched for again next time.
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

}
