/*
 * Builds a toolbar status strip with two cross-fading text fields and three collapsible icon
 * containers: alert, diagnostic and malfunction. refreshLayout runs when the view is attached and
 * sizes it inside its parent. While BaseNavigationActivity.longToolbarVisible is set, the strip
 * takes a weight equal to the number of sibling ToolbarIcon views; otherwise it wraps its content
 * and clears the right text. The text setters do nothing while that flag is off. They keep a
 * per-field value and an animating flag, so calls made during a fade end up showing only the
 * latest text. setAlert and setIndicator map integer codes to expanding or collapsing a container
 * and to installing a click handler that opens a dialog or a fragment.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.activity.BaseNavigationActivity;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ThemeResources;

public class ToolbarInfo extends LinearLayout {
    /**
     * These public view references are assigned in initViews and can be reached directly by
     * callers.
     */
    public TextView rightText;
    public TextView leftText;
    public ImageView alertIcon;
    public ImageView diagnosticIcon;
    public ImageView malfunctionIcon;
    public View alertContainer;
    public View diagnosticContainer;
    public View malfunctionContainer;

    /**
     * Last text requested for the right field, used to skip repeated updates; an empty string
     * means nothing is shown.
     */
    private String rightTextValue = "";
    /**
     * True while a fade-out is running. The completion callback reads rightTextValue at that
     * moment, so it shows the latest value.
     */
    private boolean rightTextAnimating = false;

    private String leftTextValue = "";
    private boolean leftTextAnimating = false;

    public ToolbarInfo(Context context) {
        super(context);
        initViews(context);
    }

    public ToolbarInfo(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context);
    }

    public ToolbarInfo(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.toolbar_info, this);
        leftText = (TextView) findViewById(R.id.toolbar_info_text_left);
        rightText = (TextView) findViewById(R.id.toolbar_info_text_right);
        alertIcon = (ImageView) findViewById(R.id.toolbar_info_text_alert_icon);
        alertContainer = findViewById(R.id.toolbar_info_text_alert_contener);
        diagnosticIcon = (ImageView) findViewById(R.id.toolbar_info_diagnostic_indicator_icon);
        diagnosticContainer = findViewById(R.id.toolbar_info_diagnostic_indicator_contener);
        malfunctionIcon = (ImageView) findViewById(R.id.toolbar_info_malfunction_indicator_icon);
        malfunctionContainer = findViewById(R.id.toolbar_info_malfunction_indicator_contener);

        // GravityCompat.END resolves to the right or the left edge depending on layout direction.
        setGravity(GravityCompat.END | Gravity.CENTER_VERTICAL);
        setBackgroundDrawable(ThemeResources.getThemeDrawable(getContext(), R.attr.background_resource));
        // Container backgrounds are chosen once from night mode at construction and are not
        // refreshed afterwards.
        if (AppPreferences.getInstance().isNightMode()) {
            alertContainer.setBackgroundResource(R.color.fw_blue_700);
            diagnosticContainer.setBackgroundResource(R.color.fw_blue_700);
            malfunctionContainer.setBackgroundResource(R.color.fw_blue_700);
        } else {
            alertContainer.setBackgroundResource(R.color.fw_grey_50);
            diagnosticContainer.setBackgroundResource(R.color.fw_grey_50);
            malfunctionContainer.setBackgroundResource(R.color.fw_grey_50);
        }
        malfunctionIcon.setColorFilter(getContext().getResources().getColor(R.color.fw_red));
        diagnosticIcon.setColorFilter(getContext().getResources().getColor(R.color.fw_blue_300));
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshLayout();
    }

    public void refreshLayout() {
        try {
            // The cast assumes LinearLayout parameters. When none are set yet, new ones are
            // created with width 0 and MATCH_PARENT height.
            LayoutParams params = (LayoutParams) getLayoutParams();
            if (params == null) {
                params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            if (BaseNavigationActivity.longToolbarVisible) {
                // Only direct children of the parent that are ToolbarIcon are counted. For
                // example, four icons give a weight of 4, and because each ToolbarIcon sets its
                // own weight to 1, this strip gets as much width as all four icons together.
                int tabbarIcons = 0;
                // A missing parent throws a NullPointerException here, which is caught below.
                for (int i = 0; i < ((ViewGroup) getParent()).getChildCount(); i++) {
                    if (((ViewGroup) getParent()).getChildAt(i) instanceof ToolbarIcon) {
                        tabbarIcons++;
                    }
                }

                params.weight = tabbarIcons;
                params.width = 0;
            } else {
                params.weight = 0;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                // The stored value is reset so that the next right text is treated as a change.
                rightTextValue = "";
                rightText.setVisibility(GONE);
            }
            setLayoutParams(params);
            requestLayout();

            setVisibility(VISIBLE);
        } catch (NullPointerException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Blank text fades the field out and resets the stored value. New non-blank text is handled in
     * one of two ways: if the field is showing (alpha above 0.1 and VISIBLE), it fades out first
     * and finishLeftTextUpdate sets the text and fades it back in; otherwise the text is set at
     * once and faded in.
     */
    public void setLeftText(String text) {
        if (!BaseNavigationActivity.longToolbarVisible) {
            return;
        }

        if (ClientUtils.isBlank(text)) {
            ViewAnimationHelper.fadeOut(leftText, true);
            leftTextValue = "";
        } else {
            if (!leftTextValue.equals(text)) {
                leftTextValue = text;

                if (leftText.getAlpha() > 0.1f && leftText.getVisibility() == VISIBLE) {
                    // A later call made during a running fade-out only replaces leftTextValue. For
                    // example, with "A" showing, setLeftText("B") starts the fade, and
                    // setLeftText("C") before it ends makes the completion show "C".
                    if (!leftTextAnimating) {
                        leftTextAnimating = true;
                        ViewAnimationHelper.fadeOut(leftText, () -> {
                            finishLeftTextUpdate();
                        });
                    }
                } else {
                    // A GONE field is made visible at alpha 0 so that the fade-in starts from
                    // fully transparent.
                    if (leftText.getVisibility() == GONE) {
                        leftText.setVisibility(VISIBLE);
                        leftText.setAlpha(0);
                    }
                    ViewAnimationHelper.fadeIn(leftText);
                    // Html.fromHtml means the text is parsed as HTML markup, not shown literally.
                    leftText.setText(Html.fromHtml(leftTextValue));
                }
            }
        }
    }

    private void finishLeftTextUpdate() {
        leftTextAnimating = false;
        ViewAnimationHelper.fadeIn(leftText);
        leftText.setText(Html.fromHtml(leftTextValue));
    }

    public void setRightText(String text) {
        if (!BaseNavigationActivity.longToolbarVisible) {
            return;
        }

        if (ClientUtils.isBlank(text)) {
            ViewAnimationHelper.fadeOut(rightText, true);
            rightTextValue = "";
        } else {
            if (!rightTextValue.equals(text)) {
                // Only the digits changed: update in place without the fade-out
                if (text.replaceAll("\\d", "").equals(rightTextValue.replaceAll("\\d", ""))) {
                    rightTextValue = text;
                    if (rightText.getVisibility() == GONE) {
                        rightText.setVisibility(VISIBLE);
                        rightText.setAlpha(0);
                    }
                    ViewAnimationHelper.fadeIn(rightText);
                    rightText.setText(Html.fromHtml(rightTextValue));
                } else {
                    rightTextValue = text;
                    // Same fade-out-then-update sequence as in setLeftText, with
                    // finishRightTextUpdate applying the latest value.
                    if (rightText.getAlpha() > 0.1f && rightText.getVisibility() == VISIBLE) {
                        if (!rightTextAnimating) {
                            rightTextAnimating = true;
                            ViewAnimationHelper.fadeOut(rightText, () -> {
                                finishRightTextUpdate();
                            });
                        }
                    } else {
                        if (rightText.getVisibility() == GONE) {
                            rightText.setVisibility(VISIBLE);
                            rightText.setAlpha(0);
                        }
                        ViewAnimationHelper.fadeIn(rightText);
                        rightText.setText(Html.fromHtml(rightTextValue));
                    }
                }
            }
        }
    }

    private void finishRightTextUpdate() {
        rightTextAnimating = false;
        ViewAnimationHelper.fadeIn(rightText);
        rightText.setText(Html.fromHtml(rightTextValue));
    }

    /**
     * Code 3 collapses the alert container and removes its handler. Codes 5, 2 and 4 each set an
     * icon and a tint, expand the container to the toolbar_height width, and install a handler: 5
     * opens the disconnected dialog, 2 opens the session-warning info dialog, and 4 opens the
     * malfunction dialog. Any other code leaves the container as it is.
     */
    public void setAlert(int alert) {
        switch (alert) {
            case 3:
                ViewAnimationHelper.collapseWidth(alertContainer);
                alertContainer.setOnClickListener(null);
                break;
            case 5:
                alertIcon.setImageResource(R.drawable.ic_cable_disconnected_white_24dp);
                alertIcon.setColorFilter(getContext().getResources().getColor(R.color.fw_red));
                ViewAnimationHelper.animateWidth(alertContainer, (int)alertContainer.getContext().getResources().getDimension(R.dimen.toolbar_height),false);
                alertContainer.setOnClickListener(v -> {
                    onDisconnectedClick(v);
                });
                break;
            case 2:
                alertIcon.setImageResource(R.drawable.ic_signal_cellular_off_white_24dp);
                alertIcon.setColorFilter(ThemeResources.getThemeColor(getContext(), R.attr.tab_inactive_icon_color));
                ViewAnimationHelper.animateWidth(alertContainer, (int)alertContainer.getContext().getResources().getDimension(R.dimen.toolbar_height), false);
                alertContainer.setOnClickListener(v -> {
                    showSessionWarning(v);
                });
                break;
            case 4:
                alertIcon.setImageResource(R.drawable.ic_cable_malfunction_white_24dp);
                alertIcon.setColorFilter(getContext().getResources().getColor(R.color.fw_orange));
                ViewAnimationHelper.animateWidth(alertContainer, (int)alertContainer.getContext().getResources().getDimension(R.dimen.toolbar_height), false);
                alertContainer.setOnClickListener(v -> {
                    onMalfunctionClick(v);
                });
                break;
            default:
                break;
        }
    }

    private static void showSessionWarning(View v) {
        EventBroadcaster.showInfoDialogInContext(v.getContext(), DialogInfoType.LOCAL_SESSION_WARN);
    }

    private void onMalfunctionClick(View v) {
        showMalfunctionDialog();
    }

    private void onDisconnectedClick(View v) {
        showDisconnectedDialog();
    }

    /**
     * Codes 8 and 6 collapse or expand the malfunction container; codes 9 and 7 do the same for
     * the diagnostic container. Both expanded containers open the MALFUNCTIONS fragment, and other
     * codes are ignored.
     */
    public void setIndicator(int indicator) {
        switch (indicator) {
            case 8:
                ViewAnimationHelper.collapseWidth(malfunctionContainer);
                malfunctionContainer.setOnClickListener(null);
                break;
            case 6:
                ViewAnimationHelper.animateWidth(malfunctionContainer, (int)malfunctionContainer.getContext().getResources().getDimension(R.dimen.toolbar_height), false);
                malfunctionContainer.setOnClickListener(v -> {
                    openMalfunctions(v);
                });
                break;
            case 9:
                ViewAnimationHelper.collapseWidth(diagnosticContainer);
                diagnosticContainer.setOnClickListener(null);
                break;
            case 7:
                ViewAnimationHelper.animateWidth(diagnosticContainer, (int)diagnosticContainer.getContext().getResources().getDimension(R.dimen.toolbar_height), false);
                diagnosticContainer.setOnClickListener(v -> {
                    openMalfunctionsFromIndicator(v);
                });
                break;
            default:
                break;
        }
    }

    private static void openMalfunctions(View v) {
        FragmentHostActivity.showFragment(v.getContext(), FragmentType.MALFUNCTIONS);
    }

    private static void openMalfunctionsFromIndicator(View v) {
        FragmentHostActivity.showFragment(v.getContext(), FragmentType.MALFUNCTIONS);
    }

    private void showMalfunctionDialog() {
        // The dialog cannot be cancelled by tapping outside it. OK only dismisses it, and the
        // negative button posts "FTS_LINK_STATE_CHANGE_REQUIRED" on EventBus.
        AlertDialog dialog = new AlertDialog.Builder(getContext(),R.style.DialogTheme)
                .setTitle(R.string.fts_cable_malfunction)
                .setMessage(R.string.fts_cable_malfunction_message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.reboot_cable, (dialog2, which) -> {
                    requestLinkStateChange(dialog2, which);
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    private static void requestLinkStateChange(DialogInterface dialog2, int which) {
        EventBus.post("FTS_LINK_STATE_CHANGE_REQUIRED");
    }

    private void showDisconnectedDialog() {
        // The stored provider value defaults to 0. Values 5 and 6 select their own title and
        // message, and any other value keeps the default cable strings.
        int engineIoProvider = SharedPrefs.instance.getPrefs().getInt("ENGINE_IO_PROVIDER", 0);
        int titleId = R.string.fts_cable_disconnected;
        int messageId = R.string.fts_cable_disconnected_message;
        switch (engineIoProvider) {
            case 5:
                titleId = R.string.fts_bt_disconnected;
                messageId = R.string.fts_bt_disconnected_message;
                break;
            case 6:
                titleId = R.string.fts_cradlepoint_disconnected;
                messageId = R.string.fts_cradlepoint_disconnected_message;
                break;
            default:
                break;
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext(),R.style.DialogTheme)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create();
        dialog.show();
    }
}
