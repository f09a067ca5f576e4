/*
 * Places a shadowed background behind a message's text, urgent and date views, plus a frame and
 * strip for urgent messages, using the combined bounds of those views after layout. Every layout
 * change attaches a single global layout listener. That listener keeps calling layoutChips until
 * the bounds stop changing, then removes itself. reset hides the decorations and invalidates the
 * cached bounds so the next pass draws them again.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.brisazo.fieldwarrior.R;

public class MessageItemView extends RelativeLayout {

    private static final String tag = "com.valnovo.mobileclient.view.o";
    private View backgroundWithShadow;
    /**
     * These cache the bounds last applied by layoutChips; -1 after reset marks them as stale.
     */
    private int lastOffsetX;
    private View container;
    private View urgentView;
    private View urgentTextBackground;
    private View urgentFrame;
    private View nameView;
    private View textView;
    private View dateView;
    private int lastTop;
    private int lastWidth;
    private int lastLeft;
    private int lastHeight;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public MessageItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.message_item, this);

        backgroundWithShadow = findViewById(R.id.message_background_with_shadow);
        container = findViewById(R.id.message_contener);
        urgentView = findViewById(R.id.message_urgent);
        urgentTextBackground = findViewById(R.id.message_background_for_urgent_text);
        urgentFrame = findViewById(R.id.message_background_for_urgent_frame);
        nameView = findViewById(R.id.message_name);
        textView = findViewById(R.id.message_text_view);
        dateView = findViewById(R.id.message_date_view);

        addOnLayoutChangeListener((v, l, t, r, b, oL, oT, oR, oB)->onLayoutChange(v,l,t,r,b,oL,oT,oR,oB));
    }

    private void onLayoutChange(View v, int l, int t, int r, int b, int oL, int oT, int oR, int oB) {
        attachLayoutListener();
    }

    public void attachLayoutListener() {
        // Guarded so repeated layout changes share one listener.
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    removeLayoutListenerIfDone();
                }
            };
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void removeLayoutListenerIfDone() {
        // The listener stays while bounds keep moving and is removed once a pass finds them
        // unchanged.
        if (!layoutChips()) {
            if (layoutListener != null) {
                getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                layoutListener = null;
            }
        }
    }

    public void reset(String reason) {
        Log.w(tag, "chip reset "+reason);
        // reset to 0
        urgentView.setTranslationX(0);
        textView.setTranslationX(0);
        dateView.setTranslationX(0);
        dateView.setVisibility(View.GONE);
        // A measured width is never negative, so -1 here guarantees the next layoutChips call sees
        // a change.
        lastOffsetX = -1;
        lastLeft = -1;
        lastTop = -1;
        lastWidth = -1;
        lastHeight = -1;
        backgroundWithShadow.setVisibility(View.GONE);
        urgentFrame.setVisibility(View.GONE);
        urgentTextBackground.setVisibility(View.GONE);
    }

    /**
     * @return false if the layout did not change since the last call
     */
    public boolean layoutChips() {
        // Width is that of the widest visible content view. Height adds the text view's height to
        // those of the urgent and date views when they are visible, e.g. 40 + 20 + 16 = 76 with
        // both shown.
        int contentWidth = textView.getMeasuredWidth();
        if (urgentView.getVisibility() == View.VISIBLE) {
            contentWidth = Math.max(contentWidth, urgentView.getMeasuredWidth());
        }
        if (dateView.getVisibility() == View.VISIBLE) {
            contentWidth = Math.max(contentWidth, dateView.getMeasuredWidth());
        }
        int offsetX;
        // When the container is offset and the name is shown, content narrower than the name
        // shifts right by the difference: a name of 200 and content of 150 gives 50, and content
        // wider than the name gives 0.
        if (container.getX() > 0 && nameView.getVisibility() == View.VISIBLE) {
            offsetX = Math.max(0, nameView.getMeasuredWidth() - contentWidth);
        } else {
            offsetX = 0;
        }
        int top;
        int height = textView.getMeasuredHeight();
        if (urgentView.getVisibility() == View.VISIBLE) {
            top = (int)urgentView.getY();
            height+=urgentView.getMeasuredHeight();
        } else {
            top = (int)textView.getY();
        }
        if (dateView.getVisibility() == View.VISIBLE) {
            height+=dateView.getMeasuredHeight();
        }
        int left = (int)(container.getX() + offsetX);

        // Returning false here is what lets the global layout listener remove itself.
        boolean unchanged = lastOffsetX == offsetX && lastTop == top && lastWidth == contentWidth && lastLeft == left && lastHeight == height;
        if (unchanged) {
            return false;
        }

        // The three content views move together so they stay aligned with the background's left
        // edge.
        urgentView.setTranslationX(offsetX);
        textView.setTranslationX(offsetX);
        dateView.setTranslationX(offsetX);

        // the background covers the text, urgent and date views
        RelativeLayout.LayoutParams params = (LayoutParams)backgroundWithShadow.getLayoutParams();

        params.topMargin = top;
        params.leftMargin = left;
        params.height = height;
        params.width = contentWidth;

        backgroundWithShadow.setLayoutParams(params);
        backgroundWithShadow.setVisibility(View.VISIBLE);

        if (urgentView.getVisibility() == View.VISIBLE) {
            // background behind the urgent view only
            RelativeLayout.LayoutParams urgentParams = (LayoutParams)urgentTextBackground.getLayoutParams();
            urgentParams.topMargin = top;
            urgentParams.leftMargin = left;
            urgentParams.width = contentWidth;
            // The strip covers only the urgent view's height at the top of the background.
            urgentParams.height = urgentView.getMeasuredHeight();
            urgentTextBackground.setLayoutParams(urgentParams);
            urgentTextBackground.setVisibility(View.VISIBLE);

            // frame with the same bounds as the whole background
            urgentFrame.setLayoutParams(params);
            urgentFrame.setVisibility(View.VISIBLE);
        } else {
            // Without an urgent view both urgent decorations are hidden, so none remain from an
            // earlier urgent layout.
            urgentTextBackground.setVisibility(View.GONE);
            urgentFrame.setVisibility(View.GONE);
        }

        lastTop = top;
        lastWidth = contentWidth;
        lastLeft = left;
        lastHeight = height;
        lastOffsetX = offsetX;

        return true;
    }
}
