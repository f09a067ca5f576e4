/*
 * Shows a horizontal progress bar inside a StandardAbstract row. The bar is inflated from a layout
 * on the first setProgress call and added through addVerticalView. A styled boolean read at
 * construction decides whether a progress of exactly zero shows as indeterminate. hideProgress2
 * only hides the container, so a later setProgress finds it by id and reuses it.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;

public class LineProgressView extends StandardAbstract {

    private ProgressBar progressBar;
    private boolean indeterminateOnZero;

    public LineProgressView(Context context) {
        super(context);

        initAttributes(context, null);
    }

    public LineProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public LineProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs);
    }

    /**
     * Reads only index 0 of the StandardProgress styleable and defaults to false when attrs is
     * null or the attribute is absent; the TypedArray is recycled even if reading throws.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.StandardProgress, 0, 0);
        try {
            indeterminateOnZero = typedArray.getBoolean(0, false);
        } finally {
            typedArray.recycle();
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void setProgress(double progress) {
        View inflated = findViewById(R.id.progress_bar_contener);
        // An existing container is made visible again instead of inflating a second bar.
        if (inflated != null) {
            inflated.setVisibility(VISIBLE);
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflated = layoutInflater.inflate(R.layout.line_with_progressbar, null);
            inflated.setId(R.id.progress_bar_contener);
            addVerticalView(inflated);
            progressBar = inflated.findViewById(R.id.progress_bar);
        }
        if (progress == 0d && indeterminateOnZero) {
            progressBar.setIndeterminate(true);
        } else if (progress >= 0d) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress((int)(progress * 100.0));
        } else {
            progressBar.setIndeterminate(true);
        }
    }

    public void hideProgress2() {

        View viewById = findViewById(R.id.progress_bar_contener);
        if (viewById != null) {
            viewById.setVisibility(GONE);
        }
    }
}
