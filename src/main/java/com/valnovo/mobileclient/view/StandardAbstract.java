/*
 * Builds a card row from the standard_abstract layout: a horizontal container that can hold an
 * icon, a vertical text column, trailing views and a spinner, with a separator below. Constructors
 * funnel into initAttributes, which reads styled attributes, fills the title, description and
 * icon, and picks a background; subclasses then add their own widgets through addHorizontalView or
 * addVerticalView. The title, description, background and error-color setters check the current
 * thread and, when off the main thread, repost themselves through the hosting activity's UI
 * thread. Because the description setter always resets the error colors, setError and setWarning
 * recolor after calling it.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

/**
 * Layout with title, description, icon.
 */
public class StandardAbstract extends LinearLayoutWithSavingStateDeeply {
	/**
	 * Set to true by setError and to false by clearError; setErrorMode does not touch it.
	 */
	private boolean error;
	/**
	 * Gates clicks in dispatchClick; the setEnabled override only stores it and changes the alpha.
	 */
	protected boolean enabled = true;
	private boolean required = false;
	/**
	 * 0 means no custom color: the themed card drawable is used, and setBackgroundError's normal
	 * case falls back to transparent.
	 */
	private int backgroundColor = 0;
	private boolean progressVisible = false;
	private boolean separatorVisible = false;
	private int titleTypefaceStyle = Typeface.NORMAL;

	private String titleText;
	private Drawable icon;
	/**
	 * Pixel size used for both the icon view and the progress spinner; it defaults to 24dp.
	 */
	private float iconSize;

	/**
	 * Toast text for clicks on a disabled row; when blank, such clicks are dropped silently.
	 */
	private String infoOnDisabled;

	/**
	 * Card paddings read in initAttributes; they are reused by addHorizontalView and added to the
	 * icon and spinner margins.
	 */
	protected int horizontalPaddingStart;
	protected int horizontalPaddingEnd;
	protected int verticalPaddingBottom;
	protected int verticalPaddingTop;

	/* Constructors */

	public StandardAbstract(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public StandardAbstract(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public StandardAbstract(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	public StandardAbstract(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs);
	}

	/**
	 * Retrieves common abstract data: Icon, title and description
	 */
	private void initAttributes(final Context context, final AttributeSet attrs) {
		// The indexes read below are positions in this styleable array, so changing the array
		// means changing each index here.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.StandardAbstract, 0, 0);

		// Inflating comes first because every findViewById below, including those inside setTitle
		// and setIcon, needs the layout's children to exist.
		inflate(context, R.layout.standard_abstract, this);
		setOrientation(LinearLayout.VERTICAL);

		try {
			String title = a.getString(13);
			titleTypefaceStyle = a.getInt(14, Typeface.NORMAL);
			String description = a.getString(7);
			icon = a.getDrawable(8);
			iconSize = a.getDimension(9, ClientUtils.dpToPx(context, 24));

			separatorVisible = a.getBoolean(12, false);

			// Each dimension falls back to the card padding resource; the int cast truncates
			// fractional pixels.
			verticalPaddingBottom = (int) a.getDimension(3,
					(int) getResources().getDimension(R.dimen.card_vertical_padding));

			verticalPaddingTop = (int) a.getDimension(1,
					(int) getResources().getDimension(R.dimen.card_vertical_padding));

			horizontalPaddingStart = (int) a.getDimension(0,
					(int) getResources().getDimension(R.dimen.card_horizontal_padding));

			horizontalPaddingEnd = (int) a.getDimension(2,
					(int) getResources().getDimension(R.dimen.card_horizontal_padding));

			// The current field values serve as defaults, so a missing attribute keeps required
			// false, no background color and no spinner.
			required = a.getBoolean(11, required);
			backgroundColor = a.getInt(6, backgroundColor);
			progressVisible = a.getBoolean(10, progressVisible);

			// iconSize and horizontalPaddingStart must already be read here, because setIcon sizes
			// the icon view and offsets it from them.
			setTitle(title);
			setDescription(description);
			setIcon(icon);

			if (progressVisible) {
				showProgress();
			}
			TextView tvTitle = findViewById(R.id.title);
			tvTitle.setTypeface(Typeface.DEFAULT, titleTypefaceStyle);
			setSeparator(separatorVisible);
			setSeparator(separatorVisible);
		} finally {
			// Recycled in finally so the TypedArray is released even if one of the view setters
			// throws.
			a.recycle();
		}

		// With no color, the whole row gets the themed drawable (or the white card in the layout
		// editor); a color instead paints only the horizontal container.
		if (backgroundColor == 0) {
			setBackground(resolveBackgroundDrawable(getContext(), R.attr.background_resource, 0, R.drawable.card_bg_white));
		} else {
			setBackground(backgroundColor);
		}

		((ViewGroup) findViewById(R.id.vertical_contener)).setPadding(icon == null ? horizontalPaddingStart : 0,
				verticalPaddingTop, horizontalPaddingEnd, verticalPaddingBottom);

		// Children are centered vertically
		setGravity(Gravity.CENTER_VERTICAL);
		// The outer padding is zeroed because the vertical container carries the paddings; that
		// container's start padding is dropped when an icon exists, since the icon's margin
		// supplies the space. This choice is made once here and is not revisited by later setIcon
		// or removeIcon calls.
		setPadding(0, 0, 0, 0);

		requestLayout();
	}

	/**
	 * Switches the title color and the background between the fault theme and the normal one.
	 */
	public void setErrorMode(boolean error) {
		// Recolors only the title and the outer background from the fault theme; the error flag
		// and the description colors stay as they are.
		TextView textView = findViewById(R.id.title);

		if (error) {
			textView.setTextColor(resolveBackgroundColor(getContext(), R.attr.main_text_color, R.style.AppTheme_Fault, R.color.fw_grey_500));
			setBackground(resolveBackgroundDrawable(getContext(), R.attr.background_resource, R.style.AppTheme_Fault, R.drawable.card_bg_grey800));
		} else {
			textView.setTextColor(ThemeResources.getThemeTextColor(getContext(), R.style.StandardText));
			setBackground(resolveBackgroundDrawable(getContext(), R.attr.background_resource, 0, R.drawable.card_bg_white));
		}

		requestLayout();
	}

	/**
	 * In the layout editor the plain resource is loaded; at runtime the theme attribute is
	 * resolved with defaultStyle, and defaultResource is ignored.
	 */
	public Drawable resolveBackgroundDrawable(Context context, int attr, int defaultStyle, int defaultResource) {
		if (isInEditMode()) {
			return ResourcesCompat.getDrawable(context.getResources(), defaultResource, null);
		} else {
			return ThemeResources.getDrawableFromAttr(context, attr, defaultStyle);
		}
	}

	/**
	 * Same editor/runtime split as resolveBackgroundDrawable, but returning a color.
	 */
	public int resolveBackgroundColor(Context context, int attr, int defaultStyle, int defaultResource) {
		if (isInEditMode()) {
			return ResourcesCompat.getColor(context.getResources(), defaultResource, null);
		} else {
			return ThemeResources.getColorFromAttr(context, attr, defaultStyle);
		}
	}

	public boolean isRequired() {
		return required;
	}

	public String getTitleText() {
		return titleText;
	}

	public boolean isError() {
		return error;
	}

	public void setRequired(boolean required) {
		this.required = required;

		// Updates the title to add or remove the requiredMarkHtml
		setTitle(titleText);
	}

	/**
	 * Writes straight into the value view with no thread check, so it must be called on the main
	 * thread.
	 */
	public void setValue(String value) {
		TextView valueView = findViewById(R.id.value);
		valueView.setText(value);
	}

	/**
	 * @param backgroundColor background color of the card
	 */
	public void setBackground(final int backgroundColor) {
		// Compares the current thread with the main looper's thread; off it, the call is posted
		// through the hosting activity and re-enters this method on the UI thread, where the else
		// branch runs.
		Thread t = Looper.getMainLooper().getThread();

		if (t != Thread.currentThread()) {
			FragmentHostActivity.findAppCompatActivity(getContext()).runOnUiThread(() -> {
				setBackgroundOnUiThread(backgroundColor);
			});
		} else {
			// The color is stored even when it is 0, so setBackgroundError's normal case can
			// restore it; a 0 leaves the container's current background in place.
			this.backgroundColor = backgroundColor;

			LinearLayoutWithSavingStateDeeply contener = findViewById(R.id.horizontal_contener);

			if (backgroundColor != 0) {
				contener.setBackgroundColor(backgroundColor);
			}
		}
	}

	private void setBackgroundOnUiThread(final int backgroundColor) {
		setBackground(backgroundColor);
	}

	/**
	 * Sets a string resource as title text
	 *
	 * @param title string resource id of the new title text
	 */
	public void setTitle(int title) {
		// The resource is resolved on the calling thread, then the string overload handles any
		// thread switch.
		String titleText = getResources().getString(title);

		setTitle(titleText);
	}

	/**
	 * Sets a string as title text
	 *
	 * @param titleText the new title text
	 */
	public void setTitle(final String titleText) {
		Thread t = Looper.getMainLooper().getThread();

		if (t != Thread.currentThread()) {
			FragmentHostActivity.findAppCompatActivity(getContext()).runOnUiThread(() -> {
				setTitleOnUiThread(titleText);
			});
		} else {
			TextView textView = findViewById(R.id.title);
			this.titleText = titleText;

			// A blank title hides the view with GONE so it takes no space, but the text is still
			// stored so that setRequired can rebuild the title later.
			if (ClientUtils.isNotBlank(titleText)) {
				textView.setVisibility(View.VISIBLE);

				// The text is parsed as HTML only when the mark is added, so markup in a title is
				// rendered for required rows and shown literally otherwise.
				if (showRequiredMark()) {
					textView.setText(Html.fromHtml(titleText + requiredMarkHtml()));
				} else {
					textView.setText(titleText);
				}
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}

	private void setTitleOnUiThread(final String titleText) {
		setTitle(titleText);
	}

	/**
	 * Subclasses can override this to show or hide the mark independently of the required flag.
	 */
	protected boolean showRequiredMark() {
		return required;
	}

	/**
	 * Sets a string resource as description text
	 *
	 * @param description string resource id of the new description text
	 */
	public void setDescription(int description) {
		String descriptionText = getResources().getString(description);

		setDescription(descriptionText);
	}

	/***
	 * @param descriptionParam description string
	 */
	public void setDescription(final String descriptionParam) {
		Thread t = Looper.getMainLooper().getThread();

		if (t != Thread.currentThread()) {
			FragmentHostActivity.findAppCompatActivity(getContext()).runOnUiThread(() -> {
				setDescriptionOnUiThread(descriptionParam);
			});
		} else {
			TextView textView = findViewById(R.id.description);

			// Blank text hides the description with GONE.
			if (ClientUtils.isNotBlank(descriptionParam)) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(descriptionParam);
			} else {
				textView.setVisibility(View.GONE);
			}

			// Every description change resets the container and description colors to normal;
			// setError and setWarning depend on applying their own colors after this call.
			setBackgroundError(0);
		}
	}

	private void setDescriptionOnUiThread(final String descriptionParam) {
		setDescription(descriptionParam);
	}

	/**
	 * Set warning description and warning color
	 *
	 * @param id resource id
	 */
	public void setWarning(int id) {
		String errorMessage = getResources().getString(id);

		setWarning(errorMessage);
	}

	/***
	 * Set warning description and warning color.
	 */
	public void setWarning(String error) {
		// Order matters, because setDescription resets the colors and the warning color must come
		// after it. Off the main thread, both steps are posted to the UI queue in this same order.
		setDescription(error);

		setBackgroundError(2);
	}

	/***
	 * Set error description and error color.
	 *
	 * @param id resource id
	 */
	public void setErrorOnUIThread(int id) {
		// Only resolves the string and delegates to setError, which does its own thread handling.
		String errorMessage = getResources().getString(id);
		setError(errorMessage);
	}

	/**
	 * Set error description and error color.
	 *
	 * @param id resource id
	 */
	public void setError(int id) {
		setError(getResources().getString(id));
	}

	/***
	 * Set error description and error color
	 */
	public void setError(String error) {
		// The flag is set even for blank text; in that case the description is hidden but the red
		// tint still applies.
		this.error = true;
		setDescription(error);

		setBackgroundError(1);
	}

	/**
	 * Passing null hides the description and, through setDescription, restores the normal colors.
	 */
	public void clearError() {
		this.error = false;
		setDescription(null);
	}

	/***
	 * @param errorCode 1 shows the error (red) colors, 2 the warning (orange) colors, anything else the normal ones
	 */
	public void setBackgroundError(final int errorCode) {
		// Uses the same main-thread check and repost as setBackground.
		Thread t = Looper.getMainLooper().getThread();

		if (t != Thread.currentThread()) {
			FragmentHostActivity.findAppCompatActivity(getContext()).runOnUiThread(() -> {
				setBackgroundErrorOnUiThread(errorCode);
			});
		} else {
			ViewGroup contener = findViewById(R.id.horizontal_contener);
			TextView textView = findViewById(R.id.description);

			switch (errorCode) {
				case 1:
					// The mask keeps the RGB bits and caps the alpha byte at 0x0D, so an opaque
					// color 0xFF123456 becomes 0x0D123456, a faint tint behind the row, while the
					// text gets the full color.
					contener.setBackgroundColor(getResources().getColor(R.color.fw_red) & 0x0dffffff);
					textView.setTextColor(getResources().getColor(R.color.fw_red));
					break;
				case 2:
					contener.setBackgroundColor(getResources().getColor(R.color.fw_orange) & 0x0dffffff);
					textView.setTextColor(getResources().getColor(R.color.fw_orange));
					break;
				default:
					// The normal state restores the custom color, or uses transparent so the outer
					// card drawable shows through.
					contener.setBackgroundColor(backgroundColor != 0 ? backgroundColor : Color.TRANSPARENT);
					textView.setTextColor(ThemeResources.getThemeTextColor(getContext(), R.style.StandardText_Description));
					break;
			}
		}
	}

	private void setBackgroundErrorOnUiThread(final int errorCode) {
		setBackgroundError(errorCode);
	}

	/**
	 * Once the view is removed, the next setIcon creates and inserts a fresh one.
	 */
	public void removeIcon() {
		ImageView iconView = findViewById(R.id.icon);
		ViewGroup contener = findViewById(R.id.horizontal_contener);

		icon = null;
		if ((iconView != null) && (contener != null)) {
			contener.removeView(iconView);
		}
	}

	public void setIcon(int iconResourceId) {
		setIcon(getResources().getDrawable(iconResourceId));
	}

	public void setIcon(final Drawable iconParam) {
		// A null drawable removes the icon view instead of leaving an empty one in place.
		if (iconParam == null) {
			removeIcon();
		} else {
			ImageView iconView = findViewById(R.id.icon);
			icon = iconParam;
			if (iconView == null) {
				// The view is built only once and inserted at index 0, ahead of the existing
				// children; later calls just swap the drawable and reapply the tint.
				final int size = (int) iconSize;
				final int pad = ClientUtils.dpToPx(getContext(), 20);
				final int leftMargin = ClientUtils.dpToPx(getContext(), 4);
				LinearLayout.LayoutParams iconViewLayout = new LinearLayout.LayoutParams(size, size);
				iconViewLayout.setMargins(leftMargin + horizontalPaddingStart, 0, pad, 0);
				iconView = new ImageView(getContext());
				iconView.setLayoutParams(iconViewLayout);
				iconView.setId(R.id.icon);
				((ViewGroup) findViewById(R.id.horizontal_contener)).addView(iconView, 0);
			}
			iconView.setImageDrawable(iconParam);
			// ImageView.setColorFilter(int) uses SRC_ATOP, so the theme icon color replaces the
			// drawable's own colors while keeping its shape.
			iconView.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color));
		}
	}

	public void showProgress() {
		ProgressBar spinner = findViewById(R.id.progress_bar);
		progressVisible = true;

		if (spinner == null) {
			final int size = (int) iconSize;
			final int rightMargin = ClientUtils.dpToPx(getContext(), 20);
			final int leftMargin = ClientUtils.dpToPx(getContext(), 4);
			LinearLayout.LayoutParams iconViewLayout = new LinearLayout.LayoutParams(size, size);
			// The left margin is 20dp and the right margin is 4dp plus horizontalPaddingStart, the
			// mirror of the icon's margins.
			iconViewLayout.setMargins(rightMargin, 0, leftMargin + horizontalPaddingStart, 0);
			iconViewLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
			spinner = new ProgressBar(getContext());
			spinner.setLayoutParams(iconViewLayout);
			spinner.setId(R.id.progress_bar);

			ViewGroup contener = findViewById(R.id.horizontal_contener);

			// indexOfChild of a view not yet added returns -1, and addView treats -1 as append, so
			// the spinner goes to the end of the horizontal container.
			contener.addView(spinner, contener.indexOfChild(spinner));
		}

		spinner.setIndeterminate(true);
	}

	public void hideProgress() {
		ProgressBar spinner = findViewById(R.id.progress_bar);
		ViewGroup contener = findViewById(R.id.horizontal_contener);
		// The flag is cleared even when no spinner exists; a later showProgress builds a new one.
		progressVisible = false;
		if ((spinner != null) && (contener != null)) {
			contener.removeView(spinner);
		}
	}

	public void removeHorizontalView(final View view) {
		ViewGroup contener = findViewById(R.id.horizontal_contener);
		if ((view != null) && (contener != null)) {
			contener.removeView(view);
		}
	}

	public void addHorizontalView(final View view) {
		ViewGroup contener = findViewById(R.id.horizontal_contener);
		// Overwrites any padding the view had with start 0, the card's top and bottom, and the
		// card's end padding, so trailing widgets line up with the card edge.
		view.setPadding(0, verticalPaddingTop, horizontalPaddingEnd, verticalPaddingBottom);
		contener.addView(view);
	}

	public void addVerticalView(final View view) {
		ViewGroup contener = findViewById(R.id.vertical_contener);
		contener.addView(view);
	}

	public void addContentView(View view) {
		// Inserts into this outer layout at position 1, before the child currently at that index,
		// rather than into either container.
		addView(view, 1);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;

		if (enabled) {
			setAlpha(1f);
		} else {
			setAlpha(.5f);
		}
	}

	public void setSeparator(final boolean show) {
		View separator = findViewById(R.id.standard_abstract_separator);
		separatorVisible = show;

		if (show) {
			separator.setVisibility(View.VISIBLE);
		} else {
			separator.setVisibility(View.GONE);
		}
	}

	@Override
	public void setOnClickListener(final OnClickListener l) {
		// The listener goes on the horizontal container, not on this view, and is wrapped so that
		// the enabled state is checked on each click rather than when the listener is set.
		ViewGroup contener = findViewById(R.id.horizontal_contener);

		contener.setOnClickListener((view) -> {
			dispatchClick(l, view);
		});
	}

	private void dispatchClick(final OnClickListener l, final View view) {
		// A disabled row with a message shows a toast; a disabled row without one, or a null
		// listener, drops the click.
		if (!enabled && ClientUtils.isNotBlank(infoOnDisabled)) {
			ToastHelper.showToastForContext(getContext(), infoOnDisabled);
		} else if ((l != null) && enabled) {
			l.onClick(view);
		}
	}

	public void setInfoOnDisabled(final int id) {
		infoOnDisabled = getContext().getString(id);
	}

	/* Helpers */

	public String requiredMarkHtml() {
		// Masks off the alpha byte and formats six uppercase hex digits for the font tag; for
		// example, a color 0xFF123456 gives #123456.
		return " <font color=\"#"
				+ String.format("%06X", 0xFFFFFF & getContext().getResources().getColor(R.color.fw_red))
				+ "\">*</font>";
	}

	protected String loadString(final int id) {
		return getContext().getString(id);
	}

	protected Drawable loadDrawable(final int id) {
		return getContext().getResources().getDrawable(id);
	}

	protected Drawable getTintedDrawable(int id) {
		Drawable drawable = getContext().getResources().getDrawable(id);

		// Tinted only in night mode, with SRC_ATOP so the icon keeps its alpha while its colors
		// take the theme color.
		if (FragmentHostActivity.nightMode) {
			drawable.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color), PorterDuff.Mode.SRC_ATOP);
		}

		return drawable;
	}

	/**
	 * it should be override in subclasses
	 * @return true if value correct and doesn't violate the rules, else - false
	 */
	public boolean validate() {
		// A row that is not required passes; this base version returns true in every case and
		// leaves real checks to subclasses.
		if (!required) {
			return true;
		}

		if (!enabled) {
		}

		return true;
	}

}
