/*
 * Keeps its children's view state inside its own SavedState instead of the container passed down
 * the hierarchy. The dispatch overrides freeze and thaw only this view, and onSaveInstanceState
 * then asks each child to save its hierarchy into a private SparseArray that is parceled with the
 * super state. onRestoreInstanceState hands that same array back to each child, so child states
 * are keyed per instance of this layout rather than in the window-wide container.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

public class LinearLayoutWithSavingStateDeeply extends LinearLayout {

	public LinearLayoutWithSavingStateDeeply(Context context) {
		super(context);
	}

	public LinearLayoutWithSavingStateDeeply(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutWithSavingStateDeeply(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LinearLayoutWithSavingStateDeeply(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		//begin boilerplate code that allows parent classes to save state
		Parcelable superState = super.onSaveInstanceState();

		SavedState ss = new SavedState(superState);
		//end

		ss.childStates = new SparseArray();
		for (int i = 0; i < getChildCount(); i++) {
			// Each child saves into the shared array keyed by its view id; children without an id
			// store nothing.
			getChildAt(i).saveHierarchyState(ss.childStates);
		}

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		//begin boilerplate code so parent classes can restore state
		SavedState ss = (SavedState) state;

		// The cast expects the state produced by onSaveInstanceState above.
		super.onRestoreInstanceState(ss.getSuperState());
		//end

		for (int i = 0; i < getChildCount(); i++) {
			// Restore matches entries by child id, so children need the same ids they had when
			// saved.
			getChildAt(i).restoreHierarchyState(ss.childStates);
		}
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// Saves only this view, so the children's state goes through onSaveInstanceState and not
		// into the outer container.
		dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		dispatchThawSelfOnly(container);
	}

	static class SavedState extends BaseSavedState {
		SparseArray childStates;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in, ClassLoader loader) {
			super(in);
			// The loader is needed to recreate child Parcelable classes from the app.
			childStates = in.readSparseArray(loader);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeSparseArray(childStates);
		}

		//required field that makes Parcelables from a Parcel
		public static final ClassLoaderCreator<SavedState> CREATOR =
				new ClassLoaderCreator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in, ClassLoader loader) {
						return new SavedState(in, loader);
					}

					@Override
					public SavedState createFromParcel(Parcel in) {
						// Delegates with a null loader to the two-argument form.
						return createFromParcel(in, null);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}
}
