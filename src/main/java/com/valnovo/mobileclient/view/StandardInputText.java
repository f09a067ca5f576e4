/*
 * Builds a form text field around an AutoCompleteTextView inflated in the constructors. It adds an
 * optional action button, an error line with an icon, and a set of input kinds. Styled attributes
 * are read into fields first, then the edit box is created, then setInputType applies the keyboard
 * flags and character filters for the chosen kind. validate later checks the text against the same
 * kind, then against the minimum and maximum lengths and the notZero rule. The first failure sets
 * an error and stops the checks. The text watcher is detached around programmatic setText so only
 * user edits reach it.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.controllers.VinValidator;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.util.regex.Pattern;

@SuppressLint("ClickableViewAccessibility")
public class StandardInputText extends StandardAbstract {

	private static final Pattern IP_PATTERN = Pattern.compile(
			"(?:(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}" +
			"(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");

	/**
	 * Letters I, O and Q in either case are not in the set. The same pattern backs both the VIN
	 * keystroke filter and the VIN check in validate.
	 */
	private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile(
			"^[abcdefghjklmnprstuvwxyzABCDEFGHJKLMNPRSTUVWXYZ1234567890]*$");

	private static final Pattern NUMERIC_DOTS_PATTERN = Pattern.compile(
			"^[\\d.]*$");

	private static final Pattern HEX_PATTERN = Pattern.compile(
			"^[a-fA-F0-9]*$");

	private static final Pattern DIGITS_PATTERN = Pattern.compile(
			"^\\d*$");

	/**
	 * Optional sign, digits, an optional decimal point and more digits, or empty.
	 */
	private static final Pattern DECIMAL_PATTERN = Pattern.compile(
			"^(-?\\d+\\.?\\d*|)$");

	/**
	 * -1 turns the length check off. Any value of 0 or more makes validate enforce it.
	 */
	private Integer maxChars = -1;
	private Integer minChars = -1;
	private int inputType = 0;
	/**
	 * Required field that may still be left empty
	 */
	private boolean allowEmptyWhenRequired = false;
	private String imeActionLabel;
	private Integer imeOptions;
	private InputFilter[] filters;
	private String hint;
	private Drawable actionIcon;
	private ImageView actionButton;
	private Drawable errorIcon;
	private ClientUtils.StringTextWatcher textWatcher;
	private View.OnClickListener actionListener;

	private boolean hasError;
	private boolean predictiveEnabled = true;

	private TextView errorView;
	private boolean notZero = false;
	private AutoCompleteTextView editText;

	public StandardInputText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	public StandardInputText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public StandardInputText(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public StandardInputText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray arr = context.obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.StandardInputText);

		// Only attributes actually present in the XML are visited, so fields keep their defaults
		// when an attribute is absent.
		final int N = arr.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr = arr.getIndex(i);

			switch(attr) {
				case 8:
					maxChars = arr.getInt(attr, maxChars);
					break;
				case 9:
					minChars = arr.getInt(attr, minChars);
					break;
				case 4:
					imeActionLabel = arr.getString(attr);
					break;
				case 3:
					imeOptions = arr.getInt(attr, EditorInfo.IME_NULL);
					break;
				case 1:
					int maxLength = arr.getInt(attr, 0);
					filters = new InputFilter[] { new InputFilter.LengthFilter(maxLength) };
					break;
				case 0:
					hint = arr.getString(attr);
					break;
				case 2: {
					// map the attribute value to this view's own input type codes
					int typeAttr = arr.getInt(attr, 0);
					// Maps the attribute value to this class's codes: 2 and 4096 give 7 (decimal),
					// 8192 gives 2 (digits) and 128 gives 3 (password). Other values leave
					// inputType unchanged.
					if (typeAttr == 2) {
						inputType = 7;
					}
					if (typeAttr == 8192) {
						inputType = 2;
					}
					if (typeAttr == 4096) {
						inputType = 7;
					}
					if (typeAttr == 128) {
						inputType = 3;
					}
					// The value is read a second time, and 16 also maps to 3 (password).
					int typeAttrAgain = arr.getInt(attr, 0);
					if (typeAttrAgain == 2) {
						inputType = 7;
					}
					if (typeAttrAgain == 8192) {
						inputType = 2;
					}
					if (typeAttrAgain == 4096) {
						inputType = 7;
					}
					if (typeAttrAgain == 16) {
						inputType = 3;
					}
					break;
				}
				case 5:
					actionIcon = arr.getDrawable(attr);
					break;
				case 6:
					predictiveEnabled = arr.getBoolean(attr, true);
					break;
				case 7:
					inputType = arr.getInt(7, 0);
					break;
				case 10:
					// When this attribute is present, the default is true, unlike the field's
					// initial false.
					notZero = arr.getBoolean(attr, true);
					break;
				case 11:
					allowEmptyWhenRequired = arr.getBoolean(attr, allowEmptyWhenRequired);
					break;
				default:
					Log.d("TAG", "Unknown attribute for " + getClass().toString() + ": " + attr);
			}
		}
		arr.recycle();

		// A field that may be left empty is still marked required, so showRequiredMark and
		// validate treat it as required.
		if (allowEmptyWhenRequired) {
			setRequired(true);
		}

		// The edit box must exist before the rest of this method, because every step after this
		// configures it.
		editText = setBackgroundErrorOnUiThread(inputType);
		editText.setContentDescription(StandardInputText.this.getTitleText() + "EditText");
		// Holds the length filter from XML. It is set here, but setInputType below replaces the
		// whole filter array for the VIN, hexadecimal, ASCII and IP kinds.
		if (filters != null) {
			editText.setFilters(filters);
		}

		if (imeOptions != null) {
			editText.setImeOptions(imeOptions);
		}

		// Runs after the filters and IME options above, so the kind-specific flags and filters
		// applied here win over them.
		setInputType(inputType);

		setActionButton(actionIcon);

		if (!ClientUtils.isBlank(hint)) {
			editText.setHint(hint);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private AutoCompleteTextView setBackgroundErrorOnUiThread(int inputType1) {
		this.inputType = inputType1;

		int dp4 = ClientUtils.dpToPx(getContext(), 4);
		int dp8 = ClientUtils.dpToPx(getContext(), 8);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			return null;
		}
		AutoCompleteTextView edit = (AutoCompleteTextView) inflater.inflate(R.layout.input_text, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Negative margins pull the edit box 4dp past each side and 8dp past top and bottom, which
		// offsets the widget's own padding.
		layoutParams.setMargins(-dp4, -dp8, -dp4, -dp8);
		edit.setLayoutParams(layoutParams);

		this.addVerticalView(edit);

		return edit;
	}

	/**
	 * Each case sets the keyboard class, line count and IME action for one kind. Codes 2 and 7
	 * share identical keyboard flags and differ only in validate. An unknown code changes nothing
	 * but the stored field.
	 */
	public void setInputType(int inputType) {
		this.inputType = inputType;
		switch (inputType) {
			case 2: // digits
			case 7: // decimal
				editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
				editText.setMaxLines(1);
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				break;
			case 3: // password
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editText.setMaxLines(1);
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				break;
			case 0: // single line text
				editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
				editText.setMaxLines(1);
				editText.setMinLines(1);
				editText.setSingleLine(true);
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				if(!predictiveEnabled){
					editText.setInputType(getFlagsForDisablePredictive());
				}
				break;
			case 1: // multi line text
					if(!predictiveEnabled){
						editText.setInputType(getFlagsForDisablePredictive());
					}
				editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
				editText.setMaxLines(Integer.MAX_VALUE);
				editText.setImeOptions(EditorInfo.IME_NULL);
				break;
			case 4:{ // VIN
				editText.setRawInputType(getFlagsForDisablePredictive() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				editText.setMaxLines(1);
				editText.setMinLines(1);
				editText.setSingleLine(true);
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				// The lambda delegates to a static method so the check is shared with validate
				// through the same pattern.
				InputFilter filter = (source, start, end, dest, dstart, dend) -> StandardInputText.alphanumericFilter(source, start, end, dest, dstart, dend);
				editText.setFilters(new InputFilter[]{filter});
			}
			break;
			case 5:{ // hexadecimal
				editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | getFlagsForDisablePredictive());
				editText.setMaxLines(1);
				editText.setMinLines(1);
				editText.setSingleLine(true);
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				InputFilter filter = (source, start, end, dest, dstart, dend) -> StandardInputText.hexFilter(source, start, end, dest, dstart, dend);
				editText.setFilters(new InputFilter[]{filter});
			}
			break;
			case 6: { // ASCII only
				editText.setMaxLines(1);
				editText.setMinLines(1);
				editText.setSingleLine(true);
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

				InputFilter filter = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						// Keeps only characters below 128. For example, typing "héllo" inserts
						// "hllo".
						StringBuilder sb = new StringBuilder(end - start);
						boolean changed = false;
						for (int i = start; i < end; i++) {
							char c = source.charAt(i);
							if (isAscii(c)) {
								sb.append(c);
							} else {
								changed = true;
							}
						}
						// Returning null tells the framework to accept the source unchanged, which
						// avoids building a new string when every character is ASCII.
						if (!changed) {
							return null;
						}
						// Spans such as composing text are copied onto the shortened text so
						// styled input keeps its spans.
						if (source instanceof Spanned) {
							SpannableString sp = new SpannableString(sb);
							TextUtils.copySpansFrom((Spanned) source, start, sp.length(), null, sp, 0);
							return sp;
						}
						return sb;
					}

					private boolean isAscii(char c) {
						return c < 128;
					}
				};

				editText.setFilters(new InputFilter[]{filter});
				editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | getFlagsForDisablePredictive());
				editText.setInputType(getFlagsForDisablePredictive());
			}
				break;
			case 8: // IP address
				editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | getFlagsForDisablePredictive());
				editText.setMaxLines(1);
				editText.setMinLines(1);
				editText.setSingleLine(true);
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				InputFilter filter = (source, start, end, dest, dstart, dend) -> StandardInputText.numericDotsFilter(source, start, end, dest, dstart, dend);
				editText.setFilters(new InputFilter[]{filter});
				break;
		}
	}

	private static CharSequence alphanumericFilter(CharSequence cs, int start, int end, Spanned spanned, int dstart, int dend) {
		// The whole inserted chunk is tested. A paste of "AB-1" is rejected entirely and returns
		// "", while "AB1" is accepted as-is with null.
		if (cs != null && !ALPHANUMERIC_PATTERN.matcher(cs).matches()) {
			return "";
		}

		return null;
	}

	private static CharSequence numericDotsFilter(CharSequence cs, int start, int end, Spanned spanned, int dstart, int dend) {
		if (cs != null && !NUMERIC_DOTS_PATTERN.matcher(cs).matches()) {
			return "";
		}

		return null;
	}

	private static CharSequence hexFilter(CharSequence cs, int start, int end, Spanned spanned, int dstart, int dend) {
		if (cs != null && !HEX_PATTERN.matcher(cs).matches()) {
			return "";
		}

		return null;
	}

	public void setActionButton(Drawable actionIcon) {

		if (actionIcon != null) {
			// Reuses the existing button if one was already added, so calling this again swaps the
			// icon instead of adding a second button.
			actionButton = obtainActionButton();
			this.actionIcon = actionIcon;
			actionButton.setVisibility(VISIBLE);
			actionButton.setImageDrawable(actionIcon);
			actionButton.setOnClickListener(this::onActionButtonClicked);

			// The keyboard's GO or SEARCH action triggers the same listener as tapping the button.
			editText.setOnEditorActionListener(this::onEditorAction);
			actionButton.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.icon_color));
			editText.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_GO);
		} else {
			// A null icon hides the button but keeps it in the layout, so a later call can show it
			// again.
			if (actionButton != null) {
				actionButton.setVisibility(GONE);
			}
		}
	}

	private void onActionButtonClicked(View v) {
		notifyActionListener();
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_GO) {
			notifyActionListener();
			return true;
		} else {
			return false;
		}
	}

	private ImageView obtainActionButton() {
		ImageView actionButton = (ImageView) findViewById(R.id.action_button);
		if (actionButton != null) {
			return actionButton;
		}

		actionButton = new ImageView(getContext());
		actionButton.setId(R.id.action_button);

		this.addHorizontalView(actionButton);
		return actionButton;
	}

	private void notifyActionListener() {
		if (actionListener != null) {
			actionListener.onClick(this);
		}
	}

	public AutoCompleteTextView getEditText() {
		return editText;
	}

	@Override
	public void setError(int stringRes) {
		setError(getContext().getString(stringRes));
	}

	private TextView obtainErrorView() {
		TextView errView = (TextView) findViewById(R.id.error_view);
		if (errView != null) {
			return errView;
		}

		errView = (TextView) View.inflate(getContext(), R.layout.standard_text_description, null);
		errView.setId(R.id.error_view);
		errView.setTextColor(getResources().getColor(R.color.fw_red));
		this.addVerticalView(errView);
		return errView;
	}

	@Override
	public void setError(String errorText) {
		if (ClientUtils.isBlank(errorText)) {
			clearError();
			return;
		}

		// Set icon in right of the EditText
		if (errorIcon == null) {
			// The error icon is loaded once and cached. Its bounds are set because
			// setCompoundDrawables draws a drawable only at its own bounds.
			errorIcon = loadDrawable(R.drawable.ic_error_red_24dp);
			errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
		}

		// Only the right-hand slot holds a drawable. Any left, top or bottom compound drawables
		// are cleared.
		editText.setCompoundDrawables(null, null, errorIcon, null);

		// Set error message description in other TextView
		errorView = obtainErrorView();
		errorView.setVisibility(VISIBLE);
		errorView.setText(errorText);

		// Change background on error
		setBackgroundError(1);

		hasError = true;
	}

	@Override
	public void clearError() {
		TextView errorView = (TextView) findViewById(R.id.error_view);
		if (errorView != null) {
			errorView.setVisibility(GONE);
		}
		setBackgroundError(0);

		editText.setCompoundDrawables(null, null, null, null);

		hasError = false;
	}

	public void setOnActionListener(View.OnClickListener actionListener) {
		this.actionListener = actionListener;
		// Registering an action without an icon installs a default forward arrow, so the action
		// always has something to tap.
		if (actionIcon == null) {
			setActionButton(loadDrawable(R.drawable.ic_arrow_forward_black_24dp));
		}
	}

	/**
	 * <code>true</code> means EditText has empty String in it
	 */
	public boolean isEmpty() {
		return ClientUtils.isBlank(getText());
	}

	public String getText() {

		if (editText.getText() == null) {
			return "";
		} else {
			return editText.getText().toString();
		}
	}

	public void setText(String text) {
		// The watcher is detached while setting text in code and reattached afterwards, so
		// programmatic changes do not notify it.
		removeTextWatcher();
		if (editText != null) {
			editText.setText(text);
		}
		setOnTextChangeListener(textWatcher);
	}

	public void removeTextWatcher() {
		if (textWatcher != null) {
			editText.removeTextChangedListener(textWatcher);
		}
	}

	public void setOnTextChangeListener(ClientUtils.StringTextWatcher textWatcher) {
		// The previous watcher is removed first, so at most one watcher from this class is
		// attached at a time. Passing null just detaches it.
		removeTextWatcher();
		this.textWatcher = textWatcher;
		if (editText != null && textWatcher != null) {
			editText.addTextChangedListener(textWatcher);
		}
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener editorListener) {
		editText.setOnEditorActionListener(editorListener);
		editText.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_GO);
	}

	public void setOnEditTextFocusChangeListener(OnFocusChangeListener listener) {
		editText.setOnFocusChangeListener(listener);
	}

	@Override
	public boolean isError() {
		return hasError;
	}

	public void setRequiredButCanBeEmpty(boolean canBeEmpty) {
		allowEmptyWhenRequired = canBeEmpty;
	}

	public void setMinCharsForError(Integer minCharsForError) {
		minChars = minCharsForError;
	}

	public void setMaxCharsForError(Integer maxCharsForError) {
		maxChars = maxCharsForError;
	}

	public void setNotZero(boolean notZero) {
		this.notZero = notZero;
	}

	@Override
	protected boolean showRequiredMark() {

		// Fields that may be left empty hide the required mark even though isRequired is true.
		return isRequired() && !allowEmptyWhenRequired;
	}

	@Override
	public boolean validate() {

		// Hidden fields always pass and keep whatever error state they had.
		if (getVisibility() != View.VISIBLE) {
			return true;
		}

		// Disabled fields pass and have any shown error cleared.
		if (!isEnabled()) {
			clearError();
			return true;
		}

		String text = getText();

		// The checks for each kind run before the length checks, so a wrong format is reported
		// ahead of a length problem.
		if (inputType == 2) {

			if (!DIGITS_PATTERN.matcher(text).matches()){
				setError(R.string.there_must_be_number);
				return false;
			}

		}
		if (inputType == 7) {

			// Code 7 accepts one optional leading minus and at most one decimal point, even though
			// the keyboard allows any digits, points and signs.
			if (!DECIMAL_PATTERN.matcher(text).matches()){
				setError(R.string.there_must_be_number);
				return false;
			}

		}



		if (inputType == 5) {

			if (!HEX_PATTERN.matcher(text).matches()){
				setError(R.string.only_hexadecimal_digits_accepted);
				return false;
			}

		}

		if (inputType == 4) {

			// A VIN must use only the allowed characters and must also pass VinValidator.
			if (!ALPHANUMERIC_PATTERN.matcher(text).matches()
					|| !VinValidator.isValidVin(text)) {
				setError(R.string.incorrect_vin);
				return false;
			}

		}

		if (inputType == 8) {

			if (!IP_PATTERN.matcher(text).matches()) {
				setError(R.string.incorrect_ip);
				return false;
			}

		}

		// Blank text counts as too short here even if its length meets minChars. For example, with
		// minChars 0 the text "  " still fails.
		if (minChars >= 0 && (ClientUtils.isBlank(text) || text.length() < minChars)) {
			if(minChars == 0 || minChars == 1){
				// With a limit of 0 or 1, an empty field passes only when empty is allowed.
				// Whitespace-only text still gets the empty-field error.
				if (allowEmptyWhenRequired && text.length() == 0) {
					clearError();
					return true;
				}
				setError(R.string.field_is_empty);
			}
			else {
				//if this field is required and it allows empty value then validate minChars only if length is not 0
				if (!allowEmptyWhenRequired || text.length() != 0) {
					// For example, with minChars 3 and text "ab", the error names 3. If empty is
					// allowed, only an empty field is exempt.
					setError(getContext().getResources().getString(R.string.minimum_x_chars, minChars));
					return false;
				}
				clearError();
				return true;
			}
			// Reached only from the limit 0 or 1 path after its error was set.
			return false;
		}

		// The maximum is checked on raw length, so whitespace counts toward it.
		if (maxChars >= 0 && text.length() > maxChars) {
			setError(getContext().getResources().getString(R.string.maximum_x_chars, maxChars));
			return false;
		}



		// getDoubleValue returns 0 for text that does not parse. With notZero set, "abc" and ""
		// fail just like "0".
		if (notZero && getDoubleValue() == 0) {
			setError(R.string.field_is_empty);
			return false;
		}

		clearError();

		return true;
	}

	public Double getDoubleValue() {
		Double dvalue = 0D;
		try{
			// Unparseable text falls back to 0 instead of throwing. The stack trace is still
			// printed.
			dvalue = Double.parseDouble(getText());
		}
		catch(NumberFormatException e){
			e.printStackTrace();
		}
		return dvalue;
	}


	public void disableInput() {
		editText.setInputType(InputType.TYPE_NULL);
	}

	/**
	 * Input type flags that turn off keyboard suggestions.
	 */
	private int getFlagsForDisablePredictive() {
		// The visible-password variation is part of these flags, so the keyboard shows no
		// suggestions for this input.
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}

}
