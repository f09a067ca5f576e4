/*
 * Login screen that binds the view fields declared by LoginFragment, wires their click handlers
 * and forwards login results from a local broadcast. onCreate registers this fragment as a
 * view-change listener inside its own notifier and subscribes to LOGIN_RESULT. onViewCreated then
 * fires onViewChanged, which looks up each view, attaches listeners and calls setupViews.
 * onDestroyView drops every view reference and onDestroy unsubscribes the receiver.
 */
package com.valnovo.mobileclient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.fieldwarrior.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginFragment2 extends LoginFragment implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    private final IntentFilter loginResultFilter = new IntentFilter();
    /**
     * A broadcast without extras reads from an empty bundle, giving result code 0.
     */
    private final BroadcastReceiver loginResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            int loginResultCode = extras.getInt("LOGIN_RESULT_CODE");
            LoginFragment2.this.onResultCode(loginResultCode);
        }
    };
    /**
     * Root of the inflated layout; internalFindViewById returns null while it is unset.
     */
    private View rootView;

    public LoginFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current only while setUp registers the listener, then the
        // previous one is restored, so the registration lands in this fragment's binder.
        OnViewChangedNotifier scope = OnViewChangedNotifier.replaceNotifier(this.binder);
        // setUp must run before registration below because it adds the LOGIN_RESULT action to the
        // filter.
        this.setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime and removed in onDestroy, so results are
        // received even while no view exists.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.loginResultReceiver, this.loginResultFilter);
        OnViewChangedNotifier.replaceNotifier(scope);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return this.rootView == null ? null : this.rootView.findViewById(viewId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view takes precedence; fragment_login is inflated only when the parent
        // returns null.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_login, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // Clearing the parent's view fields keeps the old hierarchy from being held after the view
        // is destroyed.
        super.usernameField = null;
        super.passwordField = null;
        super.passwordToggle = null;
        super.companyKeyField = null;
        super.loginButton = null;
        super.versionText = null;
        super.hintText = null;
        super.extraButton = null;
        super.panel = null;
    }

    private void setUp(Bundle state) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Loaded once in onCreate, so it survives view recreation.
        super.errorIcon = ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_error_red_24dp);
        this.loginResultFilter.addAction("LOGIN_RESULT");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null, and each listener below is
        // attached only when its view was found.
        super.usernameField = (EditText)hasViews.internalFindViewById(R.id.login_edit_text);
        super.passwordField = (EditText)hasViews.internalFindViewById(R.id.password_edit_text);
        super.passwordToggle = (ImageView)hasViews.internalFindViewById(R.id.password_show_button);
        super.companyKeyField = (EditText)hasViews.internalFindViewById(R.id.company_key_edit_text);
        super.loginButton = (Button)hasViews.internalFindViewById(R.id.login_button);
        super.versionText = (TextView)hasViews.internalFindViewById(R.id.version_number);
        super.hintText = (TextView)hasViews.internalFindViewById(R.id.density_for_debug);
        super.extraButton = (Button)hasViews.internalFindViewById(R.id.server_down);
        super.panel = hasViews.internalFindViewById(R.id.dont_have_an_account_button);
        View expandedLogoView = hasViews.internalFindViewById(R.id.logo_expanded_contener);
        View openWebsiteButton = hasViews.internalFindViewById(R.id.website_button);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginFragment2.this.onSubmitClicked();
                }
            });
        }
        if (passwordToggle != null) {
            passwordToggle.setOnClickListener(
              new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      LoginFragment2.this.togglePasswordVisibility();
                  }
              });
        }
        if (expandedLogoView != null) {
            expandedLogoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginFragment2.this.onHeaderTapped();
                }
            });
        }
        if (openWebsiteButton != null) {
            openWebsiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginFragment2.this.openWebsite();
                }
            });
        }
        // The panel and the website button both open the website.
        if (panel != null) {
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginFragment2.this.openWebsite();
                }
            });
        }
        // Called after every field is assigned, so setupViews sees the bound views.
        setupViews();
    }

    @Override
    public void onDestroy() {
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.loginResultReceiver);
        super.onDestroy();
    }
}
