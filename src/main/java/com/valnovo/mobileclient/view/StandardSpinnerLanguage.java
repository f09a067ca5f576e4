/*
 * Language drop-down filled with the languages the app's assets provide, each shown with the name
 * and flag found in that language's own resources. On construction it probes each asset locale by
 * building a Resources object for it, and keeps the ones whose language name isn't empty. It then
 * moves the current app locale to the front, so it is the one shown first, and loads a name and
 * flag for each locale in that order. Choosing an entry sets the app locale, updates the
 * navigation language and posts a "CHANGE_THEME_OF_APP" event. locales, flags and languageNames
 * share indices, which is how a spinner position maps to a locale.
 */
package com.valnovo.mobileclient.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.LanguageSpinnerAdapter;
import com.valnovo.mobileclient.navigation.NavigationManager;
import com.valnovo.mobileclient.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class defines the spinner for Language change.
 * This spinner will be preloaded with the locales supported
 * by this app and will update the app locale after selection.
 */
public class StandardSpinnerLanguage extends StandardDropDown {

    private static final String TAG = "com.valnovo.mobileclient.view.StandardSpinnerLanguage";

    private final List<Locale> locales = new ArrayList<>();
    private final List<Drawable> flags = new ArrayList<>();
    private final List<String> languageNames = new ArrayList<>();

    public StandardSpinnerLanguage(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public StandardSpinnerLanguage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public StandardSpinnerLanguage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    protected void initAttributes(final Context context, AttributeSet attrs) {
        Activity activity = FragmentHostActivity.findAppCompatActivity(context);
        // The context must lead to an activity, whose window, assets and resources are used
        // throughout.
        Locale currentLocale = LocaleUtils.loadAppLocale();

        // load all possible app locales
        locales.clear();
        DisplayMetrics myDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);
        Configuration configuration = activity.getResources().getConfiguration();
        for(String strLocal : activity.getAssets().getLocales())
        {
            try {
                // Only the language part is kept, lowercased, so "pt-BR" and "pt_PT" both become
                // "pt" and are added once thanks to the contains check.
                String language = strLocal.split("[_-]")[0].toLowerCase();
                configuration.locale = new Locale(language);
                Resources appResources = new Resources(activity.getAssets(), myDisplayMetrics, configuration);
                // Locales whose language_name resolves to an empty string are skipped, and a
                // lookup that throws NotFoundException skips the locale too.
                if (!appResources.getString(R.string.language_name).equals("")) {
                    Log.d(TAG, "locale ?" + configuration.locale.getCountry() + " / " + configuration.locale.getLanguage());
                    if (!locales.contains(configuration.locale)) {
                        Log.d(TAG, "locale found - " + appResources.getString(R.string.language_name));
                        locales.add(configuration.locale);
                    }
                }
            } catch (Resources.NotFoundException ignored) {

            }
        }

        // reset locale order of current first (so it's the default shown text in spinner)
        selectCurrentLocale(currentLocale);

        // populate the text and flag from found locales
        flags.clear();
        languageNames.clear();
        for (int i = 0; i < locales.size(); i++) {

            myDisplayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);
            configuration = activity.getResources().getConfiguration();
            configuration.locale = locales.get(i);
            Resources appResources = new Resources(activity.getAssets(), myDisplayMetrics, configuration);
            // Each locale gets its own Resources, so the flag and the name come from that
            // language's resource set, not from the current one.
            flags.add(appResources.getDrawable(R.drawable.flag_national));
            languageNames.add(appResources.getString(R.string.language_name));
        }
        // The loop left the activity configuration on the last locale; this restores it to the
        // current app locale.
        configuration.locale = currentLocale;
        activity.getResources().updateConfiguration(configuration, myDisplayMetrics);

        // The names go in in the same order as locales, so position 0 is the current locale once
        // selectCurrentLocale has moved it first.
        setSpinnerStrings(languageNames);
        setOnItemSelectedListener((value, position) -> onLanguageSelected(context, value, position));
    }

    private void onLanguageSelected(Context context, String value, int position) {
        // position indexes locales directly because the names were built in the same order; value
        // isn't used.
        LocaleUtils.setAppLocale(locales.get(position), context);
        NavigationManager.getInstance().setNavigationLanguage(LocaleUtils.loadAppLocale());
        EventBus.post("CHANGE_THEME_OF_APP", new Object[0]);
    }

    @Override
    protected void setSpinnerList(List<String> spinnerString) {
        // The argument is not used: the adapter takes languageNames and flags directly, so each
        // row shows its flag.
        adapter = new LanguageSpinnerAdapter(languageNames, flags);
        spinner.setAdapter(adapter);
    }

    /**
     * Moves the current locale to index 0, preferring an exact match and then any entry with the
     * same language, which is replaced by current itself. For example, with current "fr_CA" and
     * entries ["en", "fr"], "fr" is removed and "fr_CA" goes first, giving ["fr_CA", "en"]; if
     * nothing matches, the order stays as it was.
     */
    private void selectCurrentLocale(Locale current) {
        for (int i = 0; i < locales.size(); i++) {
            if (current.equals(locales.get(i))) {
                Log.d(TAG, "locale current=" + current.getDisplayLanguage() + " found");
                locales.remove(i);
                locales.add(0, current);
                return;
            }
        }
        for (int i = 0; i < locales.size(); i++) {
            if (current.getLanguage().equals(locales.get(i).getLanguage())) {
                Log.d(TAG, "locale current=" + current.getDisplayLanguage() + " found");
                locales.remove(i);
                locales.add(0, current);
                return;
            }
        }
    }
}
