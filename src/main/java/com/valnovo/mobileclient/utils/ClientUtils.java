/*
 * Static helpers for the Android client: null-tolerant emptiness and equality checks, screen
 * measurements, HTML string wrapping, RecyclerView card margins, reflective field copying, Bundle
 * building and soft-keyboard handling. The screen-size checks convert pixels to dp through pxToDp
 * and keep their first answer in static fields, so later calls return the same result for the life
 * of the process. The keyboard helpers work together from handleOutsideTouch, which is fed touch
 * events, finds the focused EditText and shares the remembered editText field of
 * FragmentHostActivity with hideKeyboard and showKeyboard. putAny serves toBundle as the per-value
 * type switch.
 */
package com.valnovo.mobileclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.view.StandardInputText;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ClientUtils
{
	/**
	 * Log tag used by doOnLayout when it is given a null view.
	 */
	private static final String TAG = "com.valnovo.mobileclient.utils.v";
	
    public static boolean isNotEmpty(Object [] s_)
    {
        return !isEmpty(s_);
    }

    public static boolean isEmpty(Object [] s_)
    {
        return s_ == null || s_.length == 0;
    }

    public static boolean isNotZero(Long s_)
    {
        return !isZero(s_);
    }
    
    public static boolean isZero(Long s_)
    {
        return s_ == null || s_ == 0;
    }

    public static boolean isNotZero(Integer s_)
    {
        return !isZero(s_);
    }

    public static boolean isZero(Integer s_)
    {
        return s_ == null || s_ == 0;
    }

    public static boolean isNotEmpty(Map<?, ?> s_)
    {
        return !isEmpty(s_);
    }

    public static boolean isEmpty(Map<?, ?> sd_)
    {
        return sd_ == null || sd_.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> l_)
    {
        return !isEmpty(l_);
    }

    public static boolean isEmpty(Collection<?> l_)
    {
        return l_ == null || l_.isEmpty();
    }

    public static boolean isNotEmpty(Bundle a_)
    {
        return !isEmpty(a_);
    }

	public static boolean isEmpty(Bundle a_)
    {
        return a_ == null || a_.isEmpty();
    }

    public static boolean isNotEmpty(SocketResponse s_)
    {
        return !isEmpty(s_);
    }

	/**
	 * A response counts as empty when it is null or when isEmpty reports its arguments as empty.
	 */
	public static boolean isEmpty(SocketResponse s_)
    {
        return s_ == null || isEmpty(s_.getArguments());
    }

    public static boolean isNotBlank(String s_)
    {
        return !isBlank(s_);
    }

    /**
     * Whitespace-only strings count as blank because the value is trimmed first, so "  " gives
     * true while isEmpty(CharSequence) would give false.
     */
    public static boolean isBlank(String s_)
    {
        return s_ == null || s_.trim().isEmpty();
    }

    public static boolean isNotEmpty(RecyclerView.Adapter c_)
    {
        return !isEmpty(c_);
    }

    public static boolean isEmpty(RecyclerView.Adapter c_)
    {
        return c_ == null || c_.getItemCount() <= 0;
    }

    public static boolean isNotEmpty(CharSequence s_)
    {
        return !isEmpty(s_);
    }

    public static boolean isEmpty(CharSequence cs_)
    {
        return cs_ == null || cs_.length() == 0;
    }

    public static boolean isNotEmpty(SparseArray<?> a_)
    {
        return !isEmpty(a_);
    }

    public static boolean isEmpty(SparseArray<?> a_)
    {
        return a_ == null || a_.size() <= 0;
    }

    public static boolean isNotEmpty(EditText s_)
    {
        return !isEmpty(s_);
    }

    /**
     * Unlike the CharSequence check, whitespace-only text is treated as empty here because the
     * text is passed through isBlank.
     */
    public static boolean isEmpty(EditText s_)
    {
        if (s_ == null) { return true; }
        if (s_.getText() == null) { return true; }
        return isBlank(s_.getText().toString());
    }

    public static boolean isEmpty(StandardInputText s_)
    {
        if (s_ == null) { return true; }
        if (s_.getText() == null) { return true; }
        return isEmpty(s_.getText());
    }

    public static boolean isNotEmpty(Uri s_)
    {
        return !isEmpty(s_);
    }

    /**
     * A Uri with no path, or a path of only whitespace, counts as empty even if it has a scheme or
     * host.
     */
    public static boolean isEmpty(Uri s_)
    {
        return s_ == null || isBlank(s_.getPath());
    }
    
	/**
	 * A fix at exactly latitude 0 and longitude 0 is treated the same as a missing location; &&
	 * binds tighter than ||, so both coordinates must be zero.
	 */
	public static boolean isZeroLocation(Location l_)
    {
        return l_ == null || l_.getLatitude() == 0.0d && l_.getLongitude() == 0.0d;
    }

    public static boolean notEqualsIgnoreCase(String s1_, String s2_)
    {
        return !equalsIgnoreCaseSafe(s1_, s2_);
    }

    /**
     * Two nulls are equal, a null and a non-null are not, in either order, since equalsIgnoreCase
     * returns false for a null argument.
     */
    public static boolean equalsIgnoreCaseSafe(String s1, String s2)
    {
        if (s1 == null && s2 == null) { return true; }
        if (s1 == null) { return false; }
        return s1.equalsIgnoreCase(s2);
    }

    public static boolean isEqualSafe(Object o1, Object o2)
    {
        if (o1 == null && o2 == null) { return true; }
        if (o1 == null) { return false; }
        return o1.equals(o2);
    }

    /**
     * The result is truncated toward zero, so 3 dp at density 1.5 gives 4.5 and returns 4.
     */
    public static int dpToPx(Context ctx_, int height)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                height, ctx_.getResources().getDisplayMetrics());
    }

    /**
     * Same as the Context overload but reads display metrics from the application context.
     */
    public static int dpToPx(int height)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                height, FieldWarriorApplication.getAppContext().getResources().getDisplayMetrics());
    }
    
    /**
     * Returns true only when every adapter item fits in the visible range: 10 items with positions
     * 0 to 9 on screen give 10 <= 10, true. With no items both positions are -1, so the count is 1
     * and 0 <= 1 gives true. The layout manager must be a LinearLayoutManager or the cast fails.
     */
    public static boolean isLastItemVisible(RecyclerView rv)
    {
    	LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
    	if (layoutManager == null)
    	{
    		return false;
    	}
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();
        int visibleItemCount = lastVisibleItem - layoutManager.findFirstVisibleItemPosition() + 1;
        return totalItemCount <= visibleItemCount;
    }
    
    /**
     * 0 means not measured yet, 1 compact, 2 not compact; set once by isCompactScreen and never
     * reset.
     */
    private static int phoneSizeCache = 0;
    
    public static boolean isCompactScreen(Context ctx_)
    {
    	// A null context before any measurement returns false, because the cache is still 0 and
    	// not 1.
    	if (phoneSizeCache > 0 || ctx_ == null)
    	{
    		return (phoneSizeCache == 1);
    	}
    	DisplayMetrics dm = ctx_.getResources().getDisplayMetrics();
    	
        // Example: a 1080 x 1920 px display at 480 dpi is 360 x 640 dp, and 360 < 420, so it is
        // cached as compact.
        float fWidth = pxToDp(ctx_, dm.widthPixels);
        float fHeight = pxToDp(ctx_, dm.heightPixels);
        int nSmallScreenLimit = 420;
        
        if (fWidth < nSmallScreenLimit || fHeight < nSmallScreenLimit)
        {
        	phoneSizeCache = 1;
        	return true;
        }
        
        phoneSizeCache = 2;
        return false;
    }
    
    /**
     * 0 means not measured yet, 1 narrow, 2 not narrow; filled in by isNarrowScreen only.
     */
    private static int compactSizeCache = 0;
    
    public static boolean isNarrowScreen(Context ctx_)
    {
    	if (compactSizeCache > 0 || ctx_ == null)
    	{
    		return (compactSizeCache == 1);
    	}
    	DisplayMetrics dm = ctx_.getResources().getDisplayMetrics();
    	
        float fWidth = pxToDp(ctx_, dm.widthPixels);
        float fHeight = pxToDp(ctx_, dm.heightPixels);
        // Either dimension under 360 dp counts; the 360 dp wide example above is not narrow
        // because the test is strictly less than.
        int nSmallScreenLimit = 360;
        
        if (fWidth < nSmallScreenLimit || fHeight < nSmallScreenLimit)
        {
        	compactSizeCache = 1;
        	return true;
        }
        
        compactSizeCache = 2;
        return false;
    }
    
    /**
     * 0 means not measured yet, 1 small, 2 large; note that 2 here means true, the reverse of the
     * other two caches.
     */
    private static int activitySizeCache = 0;
    
    public static boolean isLargeScreen(Activity activity)
    {
    	if (activitySizeCache > 0 || activity == null)
    	{
    		return (activitySizeCache == 2);
    	}
    	DisplayMetrics metrics = new DisplayMetrics();
        // Metrics come from the activity's default display, not from resources, so both sides must
        // reach 480 dp for the screen to count as large.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        float fWidth = pxToDp(activity, metrics.widthPixels);
        float fHeight = pxToDp(activity, metrics.heightPixels);
        int nSmallScreenLimit = 480;

        if(fWidth < nSmallScreenLimit || fHeight < nSmallScreenLimit)
        {
           activitySizeCache = 1;
           return false;
        }
        
        activitySizeCache = 2;
        return true;
    }
    
    /**
     * Divides by densityDpi / 160, the number of pixels per dp: 960 px at 320 dpi gives 960 / 2 =
     * 480 dp. A null context returns 0.
     */
    public static float pxToDp(Context ctx_, float fPx)
    {
    	if (ctx_ == null)
    	{
    		return 0;
    	}
    	
        return fPx / (ctx_.getResources().getDisplayMetrics().densityDpi / 160f);
    }
    
    public static int getScreenWidth(Activity activity)
    {
		if (activity == null)
		{
			return 0;
		}
		// for screen only, not sub-components
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
    }
    
    /**
     * Height of the status bar above the window the view is in: the top of its visible frame.
     */
    public static int getStatusBarHeight(View view)
    {
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * The cutout height is added to the display size, so on a device with a top cutout the result
     * is taller than display.getSize reports.
     */
    public static int getScreenHeight(Activity activity)
    {
    	// for screen only, not sub-components
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y + getCutoutHeight(activity);
    }
    
    /**
     * Reads the bottom edge of the first cutout rectangle on API 28 and later; older versions, a
     * detached decor view with no insets, or a display with no cutout all give 0, the last two
     * through the caught NullPointerException.
     */
    private static int getCutoutHeight(Activity activity)
    {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
    	{
    		return 0;
    	}
    	
    	try
    	{
    		DisplayCutout displayCutout = activity
                    .getWindow()
                    .getDecorView()
                    .getRootWindowInsets()
                    .getDisplayCutout();
    		
    		List<Rect> rects = displayCutout.getBoundingRects();
    		
    		if(isNotEmpty(rects))
    		{
    			return rects.get(0).bottom;
    		}
    	}
    	catch(NullPointerException e)
    	{
    	}
    	
		return 0;
    }
    
    /**
     * The view must already be laid out and attached, otherwise getLocationOnScreen reports 0.
     */
    public static int getScreenY(View targetView_)
	{
		int[] location = new int[2];
		targetView_.getLocationOnScreen(location);
		return location[1];
	}
    
    public static boolean isLandscape(Context ctx_)
    {
        // A null context falls back to the application context, so the result reflects the
        // application's current configuration.
        return (ctx_ == null ? FieldWarriorApplication.getAppContext() : ctx_).getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    public static String highlight(String sSource_, String sCandidate_)
    {
    	return wrapMatches(sSource_, sCandidate_, "<b>", "</b>");
    }
    
    public static String colorize(String sSource_, int nColor_)
    {
    	// Newlines are turned into <br> tags only when the platform line separator appears in the
    	// text, so that the result renders as HTML line breaks.
    	String sLineSeparator = System.getProperty("line.separator");
    	sSource_ = (sSource_ != null && sLineSeparator != null && sSource_.contains(sLineSeparator))
    			? sSource_.replaceAll("\n", "<br>") : sSource_;
    	
    	// The mask drops the alpha byte before formatting: 0xFFFF0000 becomes "FF0000", giving
    	// <font color="#FF0000">.
    	String sColor = "<font color=\"#" + String.format("%06X", (0xFFFFFF & nColor_)) + "\">";
    	
    	return sColor + sSource_ + "</font>";
    }
    
    /**
     * Replaces each substring of source string that matches the given regular expression with the given replacement.
     * Exclude from replacing occurrences that are enclosed in brackets (in order to handle html-tags).
     * @param sPrefix_ - injection before each match
     * @param sPostfix_ - injection after each match
     */
    public static String wrapMatches(String sSource_, String sCandidate_,
    		String sPrefix_, String sPostfix_)
    {
    	if (isBlank(sCandidate_))
    	{
    		return sSource_;
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	
    	// The candidate is used as a regular expression, not as literal text, and the match is
    	// case-insensitive. The negative lookahead rejects any match followed by non-'<'
    	// characters and then '>', which is a match inside a tag. Example with prefix "[" and
    	// suffix "]": "a <b>b</b>" becomes "a <b>[b]</b>", because the letters inside "<b>" and
    	// "</b>" are skipped.
    	Pattern pattern = Pattern.compile("(?![^<]*>)(" + sCandidate_ + ")",
    			Pattern.CASE_INSENSITIVE);
    	Matcher matcher = pattern.matcher(sSource_);
    	
    	// Prefix and suffix go into a replacement string, so any '$' or '\' in them is read as
    	// replacement syntax; "$1" reinserts the matched text with its original case.
    	sb.append(matcher.replaceAll(sPrefix_ + "$1" + sPostfix_));
    	
    	return sb.toString();
    }
    
    /**
     * Overloads pass -1 for any unspecified padding; a negative value means use the default
     * dimension resource.
     */
    public static void applyCardMargins(RecyclerView.ViewHolder holder_, boolean bAddVerticalSpacing_, int nItemsCount_)
    {
    	applyCardMargins(holder_, bAddVerticalSpacing_, nItemsCount_, -1, -1);
    }
    
    public static void applyCardMargins(RecyclerView.ViewHolder holder_, boolean bAddVerticalSpacing_,
    		int nItemsCount_, int nBottomPadding_)
    {
    	applyCardMargins(holder_, bAddVerticalSpacing_, nItemsCount_, nBottomPadding_, -1);
    }
    
    public static void applyCardMargins(RecyclerView.ViewHolder holder_, boolean bAddVerticalSpacing_,
    		int nItemsCount_, int nBottomPadding_, int nTopPadding_)
    {
    	applyCardMargins(holder_, bAddVerticalSpacing_, nItemsCount_, nBottomPadding_, nTopPadding_, -1, -1);
    }
    
    /**
     * Gives every card the horizontal margin and, when bAddVerticalSpacing_ is set, card_spacing
     * below it. The first item also gets card_spacing (or nTopPadding_) above, and the last item
     * gets card_spacing (or nBottomPadding_) below. Position 0 always takes the first branch, even
     * when it is also the last item.
     */
    public static void applyCardMargins(RecyclerView.ViewHolder holder_, boolean bAddVerticalSpacing_,
    		int nItemsCount_, int nBottomPadding_, int nTopPadding_, int nLeftPadding_, int nRightPadding_)
    {
    	try
    	{
    		Context ctx = holder_.itemView.getContext();
	    	int px_card_spacing = (int)ctx.getResources().getDimension(R.dimen.card_spacing);
	    	int px_bottom = bAddVerticalSpacing_ ? px_card_spacing : 0;
	    	int px_horizontal_margin = (int)ctx.getResources().getDimension(R.dimen.activity_horizontal_margin);
        	
        	int px_left = (nLeftPadding_ < 0) ? px_horizontal_margin : nLeftPadding_;
	    	int px_right = (nRightPadding_ < 0) ? px_horizontal_margin : nRightPadding_;
	    	
	    	// The item view's layout params must be RecyclerView.LayoutParams; new params are
	    	// created only when the view has none yet.
	    	RecyclerView.LayoutParams lParams = (RecyclerView.LayoutParams)holder_.itemView.getLayoutParams();
	    	if (lParams == null)
	    	{
	    		
	    		lParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	                    ViewGroup.LayoutParams.WRAP_CONTENT);
	    	}
	    	if(holder_.getLayoutPosition() == 0)
	    	{
	    		// Add top spacing to first item:
	    		int px_top = (nTopPadding_ < 0) ? px_card_spacing : nTopPadding_;
	    		
	    		lParams.setMargins(px_left, px_top,
	                    px_right, px_bottom);
	    	}
	    	else if(holder_.getLayoutPosition() == nItemsCount_ - 1)
	    	{
	    		// Add bottom spacing to last item
	    		int px_last_bottom = (nBottomPadding_ < 0) ? px_card_spacing : nBottomPadding_;
	    		
	    		lParams.setMargins(px_left, 0,
	                    px_right, px_last_bottom);
	    	}
	    	else
	    	{
	    		lParams.setMargins(px_left, 0,
	                    px_right, px_bottom);
	    	}
	    	holder_.itemView.setLayoutParams(lParams);
	    	holder_.itemView.requestLayout();
    	}
    	catch(NullPointerException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Returns true only if a network whose type name is WIFI or MOBILE, in any case, reports
     * itself connected. Other network types are ignored, and a missing ConnectivityManager leaves
     * both flags false, so it returns false.
     */
    public static boolean isNetworkConnected(Context context_)
    {
    	boolean bHasWiFi = false;
        boolean bHasMobile = false;
		boolean bIsConnected = true;

		ConnectivityManager cm = (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null)
        {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null)
            {
                for (NetworkInfo ni : netInfo)
                {
                    if (ni.getTypeName().equalsIgnoreCase("WIFI")) { if (ni.isConnected()) { bHasWiFi = true; } }
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {  if (ni.isConnected()) { bHasMobile = true; } }
                }
            }
        }

        if (!bHasWiFi && !bHasMobile)
        {
            bIsConnected = false;
        }

        return bIsConnected;
    }
    
    /**
     * Total range minus visible extent, which is the full scrollable distance; it does not
     * subtract the current scroll offset.
     */
    public static int getScrollRemaining(RecyclerView rv_)
    {
    	return rv_.computeVerticalScrollRange() - rv_.computeVerticalScrollExtent();
    }
    
    /**
     * Copies field values from source_ to target_,
     * excluding static and transient fields.
     */
    public static <T> void copyFields(T target_, T source_)
    {
    	if (target_ == null || source_ == null)
    	{
    		return;
    	}
    	
    	Class<?> sourceClass = source_.getClass();
    	
    	for(Field field : getAllFields(sourceClass))
    	{
    		if(Modifier.isStatic(field.getModifiers())
    				|| Modifier.isTransient(field.getModifiers()))
    		{
    			continue;
    		}
    		
    		try
    		{
    			field.setAccessible(true);
    			field.set(target_, field.get(source_));
    		}
    		catch(IllegalAccessException | IllegalArgumentException e)
    		{
    		}
    	}
    }

    /**
     * The do-while includes cls_ itself and then walks up until getSuperclass returns null,
     * collecting fields declared at each level, private ones included.
     */
    private static List<Field> getAllFields(Class cls_)
    {
    	List<Field> result = new ArrayList<>();
        Class iterator_ = cls_;
        
        do
        {
            Collections.addAll(result, iterator_.getDeclaredFields());
            iterator_ = iterator_.getSuperclass();
        }
        while (iterator_ != null);

        return result;
    }
    
    public static int getColumnCount(Context ctx_, int nColumnWidthDp_)
    {
    	DisplayMetrics displayMetrics = ctx_.getResources().getDisplayMetrics();
        // Width in dp divided by column width, truncated: a 1080 px display at density 3 is 360
        // dp, and a 160 dp column gives 2. A column width of 0 turns into a float division.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return (int) (dpWidth / nColumnWidthDp_);
    }
    
    /**
     * Must be called on a thread with a Looper, since the Handler binds to the calling thread.
     * After one second the view is enabled again through its host activity's UI thread.
     */
    public static void disableTemporarily(View view_)
    {
    	view_.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(() -> enableAfterDelay(view_), 1000);
    }
    
    /**
     * Assumes the view's context leads to a host activity, since the result is used without a null
     * check.
     */
    private static void enableAfterDelay(View view_)
    {
    	// main ui thread:
        android.app.Activity host = FragmentHostActivity.findAppCompatActivity(view_.getContext());
        host.runOnUiThread(() -> enableView(view_));
    }
    
    private static void enableView(View view)
    {
        view.setEnabled(true);
    }
    
    public static String replaceWordsNonBreaking(String sSource_, String ...sWords_)
    {
    	// Non-breaking space:
		final String NBSP = "\u00A0";
		
    	StringBuffer stringBuffer = new StringBuffer();
        
        // With ")\\s+(" between words, "10" and "km" build the pattern (?i)(10)\s+(km), one
        // capture group per word.
        DelimitedStringBuilder sbWords = new DelimitedStringBuilder(")\\s+(");
        
        for(String sWord : sWords_)
    	{
	        sbWords.append(sWord);
    	}
        
        Pattern pattern = Pattern.compile("(?i)(" + sbWords.toString() + ")");
        Matcher matcher = pattern.matcher(sSource_);

        while (matcher.find())
        {
        	DelimitedStringBuilder sbWordsMatch = new DelimitedStringBuilder(NBSP);

            for (int i = 1; i <= matcher.groupCount(); i++)
            {
            	sbWordsMatch.append(matcher.group(i));
            }

            // The captured groups are rejoined with NBSP in place of the whitespace between them,
            // keeping the case found in the source.
            matcher.appendReplacement(stringBuffer, sbWordsMatch.toString());
        }

        matcher.appendTail(stringBuffer);

        return stringBuffer.toString();
    }
    
    /**
     * A null map gives null, not an empty list; the list is a new copy of the values in the map's
     * iteration order.
     */
    public static <C> List<C> valuesToList(Map<Long, C> clientMap_)
	{
		if (clientMap_ == null)
	    {
	        return null;
	    }
		
	    return new ArrayList<>(clientMap_.values());
	}
    
    /**
     * Does nothing unless isNarrowScreen reports a narrow screen. A ScrollView is itself a
     * ViewGroup but is handled by the first branch, so the search does not descend into it.
     */
    public static void disableFadingScrollbars(View view)
    {
        if (ClientUtils.isNarrowScreen(view.getContext()))
        {
            if (view instanceof ScrollView)
            {
                view.setScrollbarFadingEnabled(false);
            }
            else if (view instanceof ViewGroup)
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                {
                    disableFadingScrollbars(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
    
    /**
     * Two passes: the first sums lengths to size the result, the second copies each array in
     * argument order. A null array among the arguments throws.
     */
    public static String[] concatArrays(String [] ...arrays)
    {
    	int totalLength = 0;
    	for(String [] array : arrays)
    	{
    		totalLength += array.length;
    	}
        
    	String [] result = new String[totalLength];
        int currentPosition = 0;
        
        for(String [] array : arrays)
        {
            System.arraycopy(array, 0, result, currentPosition, array.length);
            currentPosition += array.length;
        }

        return result;
    }
    
    /**
     * Degrees-based GPS-coordinates to meters distance formula
     */
    public static double haversineDistance(double lat1, double lon1,
                                           double lat2, double lon2)
    {
        // Meters:
        final int R = 6371000;
        
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        
        return R * c;
    }
    
    /**
     * Callback with no arguments, used by doOnLayout after the next global layout.
     */
    public interface ViewUpdateListener
    {
    	void onViewUpdate();
    }
    
    /**
     * Only onTextChanged is forwarded, as a String; the other callbacks are final and empty, so
     * subclasses implement just onTextValue. A null sequence is reported as "".
     */
    public static abstract class StringTextWatcher implements TextWatcher
    {
    	public abstract void onTextValue(String sValue_);
    	
    	@Override
    	public final void beforeTextChanged(CharSequence s_, int i_, int i1_, int i2_)
        {
        }

        @Override
        public final void onTextChanged(CharSequence s, int i, int i1, int i2)
        {
        	if (s == null)
        	{
        		onTextValue("");
        	}
        	else
        	{
        		onTextValue(s.toString());
        	}
        }

        @Override
        public final void afterTextChanged(Editable s_)
        {
        }
    }
    
    /**
     * Makes all TextViews within the group (recursively) clickable
     */
    public static void makeTextViewsClickable(ViewGroup group_)
    {
    	for (int i = 0; i < group_.getChildCount(); ++i)
    	{
    		View view = group_.getChildAt(i);
        	
        	if (view instanceof ViewGroup)
        	{
        		makeTextViewsClickable((ViewGroup) view);
        	}
        	else if (view instanceof TextView)
        	{
        		TextView btn = (TextView) view;
        		btn.setClickable(true);
        	}
    	}
    }
    
    /**
     * 
     * @param root root of the view where the focused EditText should be located
     * @return the focused EditText, or null if the focus chain does not end in an EditText
     */
    private static EditText findFocusedEditText(ViewGroup root)
    {
    	// Follows the chain of focused children downward until it reaches an EditText or a view
    	// that is not a ViewGroup.
    	View child = root.getFocusedChild();

    	while (child != null
    			&& !(child instanceof EditText)
    			&& (child instanceof ViewGroup))
    	{
    		child = ((ViewGroup) child).getFocusedChild();
    	}

    	if (child != null && child instanceof EditText)
    	{
    		return (EditText) child;
    	}

    	return null;
    }
    
    /**
     * Compares the raw pointer position of the event against the EditText's visible rectangle; a
     * point outside it counts as an outside touch.
     */
    private static boolean isTouchOutside(EditText editText, MotionEvent motionEvent)
    {
    	Rect r = new Rect();
    	editText.getGlobalVisibleRect(r);
    	return !r.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
    }
    
    /**
     * The 100 ms delay lets the current touch finish dispatching before the keyboard is hidden.
     */
    private static void hideKeyboardDelayed(FragmentHostActivity fragmentHostActivity_,
										    EditText editText)
    {
    	Handler handler = new Handler();
    	handler.postDelayed(() -> hideKeyboard(editText, fragmentHostActivity_), 100);
    }
    
    /**
     * The remembered editText on the activity is cleared only when the input method service is
     * available; the EditText loses focus in every case.
     */
    private static void hideKeyboard(EditText editText, FragmentHostActivity fragmentHostActivity)
    {
    	InputMethodManager imm = (InputMethodManager) editText.getContext()
    			.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (imm != null)
    	{
    		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    		if (fragmentHostActivity != null)
    		{
    			fragmentHostActivity.editText = null;
    		}
    	}

    	editText.clearFocus();
    }
    
    /**
     * Reopens the keyboard for the EditText remembered on the activity; callers must ensure that
     * field is not null.
     */
    private static void showKeyboard(FragmentHostActivity fragmentHostActivity_)
    {
    	if (fragmentHostActivity_ == null)
    	{
    		return;
    	}
    	
    	EditText editText = fragmentHostActivity_.editText;

    	if (editText.isFocusable())
    	{
    		editText.requestFocus();
    	}

    	InputMethodManager imm = (InputMethodManager) editText.getContext()
    			.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (imm != null)
    	{
    		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    	}
    }
    
    /**
     * Acts only on ACTION_DOWN. With no focused EditText, the remembered one is forgotten. A touch
     * outside the focused EditText hides the keyboard when there is no host activity. With
     * auto-hide on, the keyboard is hidden unless another EditText is remembered, in which case
     * the keyboard is shown for that one. With auto-hide off, the focused EditText is only
     * remembered. Touches inside the EditText change nothing.
     */
    public static void handleOutsideTouch(ViewGroup root_, MotionEvent ev_)
    {
    	if (ev_.getAction() != MotionEvent.ACTION_DOWN)
    	{
    		return;
    	}
    	
    	FragmentHostActivity fragmentHostActivity = FragmentHostActivity.findActivity(root_.getContext());
		EditText editText = ClientUtils.findFocusedEditText(root_);
		
		if (editText != null)
		{
			if (ClientUtils.isTouchOutside(editText, ev_))
			{
				if (fragmentHostActivity == null)
				{
					hideKeyboardDelayed(null, editText);
				}
				else if (fragmentHostActivity.isKeyboardAutoHideEnabled())
				{
					if (fragmentHostActivity.editText != null
							&& fragmentHostActivity.editText != editText)
					{
						showKeyboard(fragmentHostActivity);
					}
					else
					{
						hideKeyboardDelayed(fragmentHostActivity, editText);
						editText.clearFocus();
					}
				}
				else
				{
					fragmentHostActivity.editText = editText;
				}
			}
		}
		else if (fragmentHostActivity != null)
		{
			fragmentHostActivity.editText = null;
		}
    }
    
    /**
     * Reads arguments as key, value pairs: toBundle("id", 5L, "name", "x") stores a long and a
     * string. An empty or null array returns null, and a trailing key with no value is dropped.
     */
    public static Bundle toBundle(Object ...args_)
    {
    	if (ClientUtils.isEmpty(args_))
    	{
    		return null;
    	}
    	
    	String sKey = null;
		Bundle result = new Bundle();
		
		for (int i = 0; i < args_.length; ++i)
		{
			if (i % 2 == 0)
			{
				// A non-String key is ignored, and because sKey is reset after each value, its
				// value is stored under a null key.
				if (args_[i] instanceof String)
				{
					sKey = (String)args_[i];
				}
			}
			else
			{
				putAny(result, sKey, args_[i]);
				sKey = null;
			}
		}
		return result;
	}
    
    /**
     * Order matters: Integer, Long, String and Boolean are all Serializable, so they must be
     * tested before the Serializable branch; a Bundle is Parcelable, so it is tested before
     * Parcelable. A Parcelable that is also Serializable is stored as Serializable. Null and other
     * types are dropped without error.
     */
    public static void putAny(Bundle out_, String key_, Object value_)
    {
    	if (value_ instanceof Integer)
		{
			out_.putInt(key_, (int)value_);
		}
		else if (value_ instanceof Long)
		{
			out_.putLong(key_, (long)value_);
		}
		else if (value_ instanceof String)
		{
			out_.putString(key_, (String)value_);
		}
		else if (value_ instanceof Boolean)
		{
			out_.putBoolean(key_, (boolean)value_);
		}
		else if (value_ instanceof Serializable)
		{
			out_.putSerializable(key_, (Serializable)value_);
		}
		else if (value_ instanceof Bundle)
		{
			out_.putBundle(key_, (Bundle)value_);
		}
		else if (value_ instanceof Parcelable)
		{
			out_.putParcelable(key_, (Parcelable)value_);
		}
    }
    
    public static void doOnLayout(View view, ViewUpdateListener listener)
    {
        if (view == null)
        {
            Log.e(TAG, "doOnViewUpdate: View is null");
            return;
        }

        // The listener removes itself on the first global layout, so the callback runs once, after
        // the view has been measured.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                listener.onViewUpdate();
            }
        });
    }

    /**
     * Looks only at fields declared on the runtime class itself, so an inherited field throws
     * NoSuchFieldException. The unchecked cast means a wrong T shows up as a ClassCastException at
     * the caller.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPrivateField(Object instance_, String sFieldName_)
            throws IllegalAccessException, NoSuchFieldException
    {
        Field field = instance_.getClass()
                .getDeclaredField(sFieldName_);
        field.setAccessible(true);
        return (T) field.get(instance_);
    }
    
    /**
     * Uses 1.609344 km per mile, so 10 miles gives 16.09344 km.
     */
    public static double milesToKm(double miles)
    {
    	return miles * 1.609344;
    }
}
