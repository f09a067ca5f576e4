/*
 * Re-exports the app's generated R.styleable arrays and one R.id value under fixed names, so the
 * custom views can use them without importing com.brisazo.fieldwarrior.R. Each array field refers
 * to the same array object as R.styleable; it is not a copy. None of the holders can be
 * instantiated.
 */
package com.brisazo.resources;

import com.brisazo.fieldwarrior.R;

/**
 * The app's view attribute sets (declared in res/values/attrs.xml) and view ids under the names
 * the custom views read them by. The views read each attribute by its index in the set.
 */
public final class IdRes {
    private IdRes() {
    }

    /**
     * Holds the attribute sets of the app's custom views other than DutySurfaceView, whose set is
     * in Styleable.
     */
    public static final class DutySurfaceViewStyleable {
        public static final int[] StandardAbstract = R.styleable.StandardAbstract;
        public static final int[] StandardProgress = R.styleable.StandardProgress;
        public static final int[] ToolbarCounter = R.styleable.ToolbarCounter;
        public static final int[] GridLayoutWithStrip = R.styleable.GridLayoutWithStrip;
        public static final int[] LinearLayoutWithStrip = R.styleable.LinearLayoutWithStrip;
        public static final int[] SignatureView = R.styleable.SignatureView;
        public static final int[] StandardDropDown = R.styleable.StandardDropDown;
        public static final int[] EmptyView = R.styleable.EmptyView;
        public static final int[] YesNoButton = R.styleable.YesNoButton;
        public static final int[] SimpleProgressBar = R.styleable.SimpleProgressBar;
        public static final int[] StandardCompound = R.styleable.StandardCompound;
        public static final int[] StandardCalendarView = R.styleable.StandardCalendarView;
        public static final int[] DynamicGridLayout = R.styleable.DynamicGridLayout;
        public static final int[] HosDriverInfoTimeCellView = R.styleable.HosDriverInfoTimeCellView;
        public static final int[] StandardInputText = R.styleable.StandardInputText;
        public static final int[] TopIconButton = R.styleable.TopIconButton;
        public static final int[] IconLongButton = R.styleable.IconLongButton;
        public static final int[] ImageViewDashedEdge = R.styleable.ImageViewDashedEdge;
        public static final int[] ToolbarIcon = R.styleable.ToolbarIcon;

        private DutySurfaceViewStyleable() {
        }
    }

    public static final class Styleable {
        /**
         * A view reads an attribute by its position within this array, so the array and the
         * attrs.xml declaration have to stay in step.
         */
        public static final int[] DutySurfaceView = R.styleable.DutySurfaceView;

        private Styleable() {
        }
    }

    public static final class ViewId {
        /**
         * A single int view id, unlike the int arrays above.
         */
        public static final int insideView = R.id.insideView;

        private ViewId() {
        }
    }
}
