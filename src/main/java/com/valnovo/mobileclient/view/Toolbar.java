/*
 * Horizontal bar in the theme's accent colour whose children are toolbar icons or other views.
 * resetIcons restores each child to its resting state, and requestLayout passes every layout
 * request down to the direct children.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ThemeResources;

/**
 * Horizontal toolbar holding icons and other views.
 * resetIcons() unclicks every icon and restores the elevation of the other children.
 */
public class Toolbar extends ShadowClipLayout {

    private int shadowSize;

    public Toolbar(Context context) {
        super(context);
        init(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // getDimension returns pixels as a float and the cast truncates it; this is the elevation
        // resetIcons gives to non-icon children.
        this.shadowSize = (int) context.getResources().getDimension(R.dimen.shadow_front);
        this.setOrientation(HORIZONTAL);
        this.setBackgroundColor(ThemeResources.getThemeColor(getContext(), R.attr.colorAccent));
    }

    public void resetIcons() {
        View current;
        for (int i=0; i<getChildCount(); i++) {
            current = getChildAt(i);
            if (current instanceof ToolbarIcon) {
                ((ToolbarIcon) current).setClicked(false);
            } else {
                ViewAnimationHelper.setElevation(current, shadowSize);
            }
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        for (int i=0; i<getChildCount(); i++) {
            // Each layout request on the bar is repeated on every direct child.
            getChildAt(i).requestLayout();
        }
    }

}
