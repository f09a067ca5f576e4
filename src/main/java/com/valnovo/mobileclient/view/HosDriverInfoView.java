/*
 * Shows the driver-info card: the current driver's name and vehicle line, an optional co-driver
 * block with its duty status, passenger-seat time bars, and a row of action icons. refresh reads
 * every value from DriverSession2, rewrites the views, and then calls updateDisabledState, which
 * caches whether the current driver is driving. The actions read that cached flag and refuse with
 * a toast while driving, unless a driver switch is pending. Popup menus change which driver is
 * presented and then post an app-wide theme-change event. Clicks enter through the protected
 * methods, which delegate to the private actions.
 */
package com.valnovo.mobileclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.logs.DriverEventReplacer;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.task.DriverReportTask;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.lang.reflect.Field;

public class HosDriverInfoView extends FrameLayout {

    /**
     * onFinishInflate and refresh dereference these views, so each must be non-null by the time
     * onFinishInflate runs.
     */
    protected TextView driverName;
    protected TextView driverCarInfo;
    protected View codriverFab;
    protected TextView codriverName;
    protected TextView codriverHosInfo;
    protected SimpleProgressBar driverProgressBar, codriverProgressBar;
    protected ImageView driverTimeIcon, codriverTimeIcon, presenterIcon;
    protected ImageView inspectionModeIcon, resendHosLogsIcon, manageLogsIcon, summaryScreenIcon;
    protected ImageView shipmentsIcon;
    protected ImageView moreButton;
    protected View divider;

    /**
     * Snapshot taken in updateDisabledState. The actions and resetCodriver read it, so it is only
     * as fresh as the last refresh or updateDisabledState call.
     */
    private boolean driving;
    /**
     * Max line count from the layout, restored once the presenter notice no longer needs four
     * lines.
     */
    private int defaultCarInfoMaxLines;

    public HosDriverInfoView(Context context) {
        super(context);
    }

    public HosDriverInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onFinishInflate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setElevation(getDimension4(R.dimen.shadow_content));
        }

        // In night mode every icon is tinted with the reversed text color.
        if (FragmentHostActivity.nightMode) {
            int color = ThemeResources.getThemeColor(getContext(), R.attr.reversed_text_color);
            presenterIcon.setColorFilter(color);
            moreButton.setColorFilter(color);
            codriverTimeIcon.setColorFilter(color);
            driverTimeIcon.setColorFilter(color);
            inspectionModeIcon.setColorFilter(color);
            resendHosLogsIcon.setColorFilter(color);
            manageLogsIcon.setColorFilter(color);
            summaryScreenIcon.setColorFilter(color);
            shipmentsIcon.setColorFilter(color);
        }

        // Captured before refresh can raise the limit to 4.
        defaultCarInfoMaxLines = driverCarInfo.getMaxLines();
        refresh();
        super.onFinishInflate();
    }

    @SuppressLint("SetTextI18n")
    protected void refresh() {
        // The current driver fills the top row. The session driver, when set and no switch is
        // pending, fills the co-driver block.
        Driver currentDriver = DriverSession2.getCurrentDriver();
        Driver sessionDriver = DriverSession2.getSessionDriver();

        if (currentDriver != null) {
            driverName.setText(currentDriver.getFullName());

            String carInfo = "";
            // While a switch is pending, the card shows the presenter notice and icon and allows
            // four lines, and the active-driver text is not added.
            if (DriverSession2.isDriverSwitchPending()) {
                carInfo += getContext().getString(R.string.you_are_viewing_codriver_presenter);
                presenterIcon.setVisibility(VISIBLE);
                driverCarInfo.setMaxLines(4);
            } else {
                presenterIcon.setVisibility(GONE);
                driverCarInfo.setMaxLines(defaultCarInfoMaxLines);
                if (sessionDriver != null) {
                    carInfo += getContext().getString(R.string.hos_active_driver);
                }
            }

            final HosLogEngine engineEventsDriver = DriverSession2.getEngineEvents(currentDriver);
            // The passenger bar shows only while some passenger time is used and the last log is a
            // passenger-seat record. Otherwise the icon is GONE and the bar INVISIBLE, so its
            // space is kept.
            if (engineEventsDriver != null
                    && engineEventsDriver.getPassengerTimeMs() > 0
                    && engineEventsDriver.getLastLog() != null
                    && engineEventsDriver.getLastLog().isSeatPassenger()) {
                driverTimeIcon.setVisibility(VISIBLE);
                driverProgressBar.setVisibility(VISIBLE);
                driverProgressBar.setProgress(getProgressFraction(engineEventsDriver));
            } else {
                driverTimeIcon.setVisibility(GONE);
                driverProgressBar.setVisibility(INVISIBLE);
            }

            // A non-blank car name goes on its own line after any notice. For example, a notice
            // plus "Truck 12" gives two lines.
            if (ClientUtils.isNotBlank(currentDriver.getCarName())) {
                if (ClientUtils.isNotBlank(carInfo)) {
                    carInfo += "\n";
                }
                carInfo += currentDriver.getCarName();
            }
            driverCarInfo.setText(carInfo);
        }

        // The co-driver block is hidden while a switch is pending, even when a session driver
        // exists.
        if (sessionDriver != null && !DriverSession2.isDriverSwitchPending()) {
            String codriverInfo = sessionDriver.getFullName();
            final HosLogEngine engineEventsCodriver = DriverSession2.getEngineEvents(sessionDriver);
            if (engineEventsCodriver != null
                    && engineEventsCodriver.getPassengerTimeMs() > 0
                    && engineEventsCodriver.getLastLog() != null
                    && engineEventsCodriver.getLastLog().isSeatPassenger()) {
                codriverTimeIcon.setVisibility(VISIBLE);
                codriverProgressBar.setVisibility(VISIBLE);
                // With the bar shown, the name uses one line. Otherwise the co-driver label is
                // appended as a second line, so two lines are allowed.
                codriverName.setMaxLines(1);
                codriverProgressBar.setProgress(getProgressFraction(engineEventsCodriver));
            } else {
                codriverTimeIcon.setVisibility(GONE);
                codriverProgressBar.setVisibility(GONE);
                codriverName.setMaxLines(2);
                codriverInfo += "\n" + getContext().getString(R.string.hos_codriver);
            }
            codriverName.setText(codriverInfo);

            // The duty status is HTML from DriverEventReplacer. With no engine, the previous text
            // is left as it was.
            if (engineEventsCodriver != null) {
                codriverHosInfo.setText(Html.fromHtml(DriverEventReplacer.getDutyStatusText(getContext(), engineEventsCodriver)));
            }

            // The FAB is positioned before it becomes visible.
            layoutCodriverFab();
            codriverFab.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);

        } else { // no codriver
            codriverFab.setVisibility(GONE);
            divider.setVisibility(GONE);
        }

        // The inspection icon appears only for an ELD-compliant current driver.
        if (currentDriver != null && currentDriver.isELDCompliance()) {
            inspectionModeIcon.setVisibility(VISIBLE);
        } else {
            inspectionModeIcon.setVisibility(GONE);
        }

        inspectionModeIcon.setContentDescription("inspectionModeIcon");
        resendHosLogsIcon.setContentDescription("resendHosLogsIcon");
        manageLogsIcon.setContentDescription("manageLogsIcon");
        summaryScreenIcon.setContentDescription("summaryScreenIcon");
        shipmentsIcon.setContentDescription("shipmentsIcon");

        setBackgroundColor(ThemeResources.getThemeColor(getContext(), R.attr.fragment_hos_driver_info_background));

        // Recomputes the driving flag and the icon dimming from the session just read.
        updateDisabledState();
    }

    /**
     * Shows the remaining passenger time for the tapped seat. The driver container maps to
     * getLegacyDriver and the co-driver container to getHeldDriver. Any other view gives null, and
     * the method returns when no engine comes back.
     */
    protected void showSeatPassengerTimeLeft(final View seatView) {
        Driver driver;
        switch (seatView.getId()) {
            case R.id.hos_driver_title_container:
                driver = DriverSession2.getLegacyDriver();
                break;
            case R.id.hos_codriver_name_container:
                driver = DriverSession2.getHeldDriver();
                break;
            default:
                driver = null;
        }

        final HosLogEngine engineEvents = DriverSession2.getEngineEvents(driver);
        if (engineEvents == null) {
            return;
        }

        // getLastLog() is null-checked here, as in refresh().
        if (engineEvents.getPassengerTimeMs() > 0 && engineEvents.getLastLog() != null
                && engineEvents.getLastLog().isSeatPassenger()) {
            // Remaining time is the limit minus the time used. For example, a limit of 8 h with 3
            // h used gives 5 h.
            final String elapsedTime = DurationFormat.formatShortDurationOrFallback(
                    engineEvents.getPassengerLimitMs() - engineEvents.getPassengerTimeMs(), "0s");
            final String timeLeft = getContext().getString(R.string.seat_passenger_left, elapsedTime);

            int[] location = new int[2];
            seatView.getLocationOnScreen(location);
            int height = seatView.getHeight();
            int width = seatView.getWidth();
            // The anchor sits one third of the seat's width from its left edge, at its bottom
            // edge, in screen coordinates. A view at (100, 200) sized 90 by 40 gives (130, 240).
            showPopup(getContext(), new Point(location[0] + width / 3, location[1] + height), timeLeft);
        }
    }

    private void showPopup(final Context context, final Point point, final String text) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.hos_passenger_time_left_popup,
                null);
        ((TextView) layout.findViewById(R.id.time_left)).setText(text);

        PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(
                getContext().getResources().getDrawable(R.drawable.bubble_popup_hos_passenger_time_left));
        popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        View contentView = popup.getContentView();
        // measure(0, 0) passes UNSPECIFIED specs, which gives the content's natural height for
        // placing the popup above the anchor.
        contentView.measure(0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentView.setElevation(getContext().getResources().getDimension(R.dimen.shadow_highlighted));
            popup.setElevation(getContext().getResources().getDimension(R.dimen.shadow_highlighted));
        }

        int[] locationInWindow = new int[2];
        getLocationOnScreen(locationInWindow);
        // Subtracting the measured height puts the popup's bottom edge at the anchor point.
        // NO_GRAVITY takes x and y as offsets from the top-left.
        popup.showAtLocation(this, Gravity.NO_GRAVITY, point.x, point.y - contentView.getMeasuredHeight());

        // Auto-dismiss after 3000 ms. The dismiss listener removes the pending runnable, so a
        // manual dismiss leaves no callback behind.
        final Handler handler = new Handler();
        final Runnable dismisser = () -> {
            dismissPopup(popup);
        };
        handler.postDelayed(dismisser, 3000);
        popup.setOnDismissListener(() -> onPopupDismissed(handler, dismisser));
    }

    /**
     * Dismisses only a popup that is showing. An IllegalArgumentException from dismiss is
     * swallowed so the delayed runnable cannot crash.
     */
    private static void dismissPopup(PopupWindow popup) {
        if (popup.isShowing()) {
            try {
                popup.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void onPopupDismissed(Handler handler, Runnable dismisser) {
        handler.removeCallbacks(dismisser);
        this.invalidate();
    }

    /**
     * Remaining fraction of the passenger limit. For example, a 10 h limit with 4 h used gives 6 /
     * 10 = 0.6.
     */
    private float getProgressFraction(HosLogEngine engine) {
        return (engine.getPassengerLimitMs() - engine.getPassengerTimeMs()) / (float) engine.getPassengerLimitMs();
    }

    private float getDimension4(int res) {
        return getContext().getResources().getDimension(res);
    }

    /**
     * Places the co-driver FAB at the end edge, with its center on the co-driver height line and
     * centered across the background strip. Size 56 px, height 100 px and strip width 80 px give
     * radius 28, top margin 72 and end margin 12.
     */
    private void layoutCodriverFab() {
        int size = (int) getDimension4(R.dimen.driver_info_card_fab_size);
        float height = getDimension4(R.dimen.driver_info_card_codriver_height);
        float radius = size / 2.0f;
        int marginEnd = (int) (getDimension4(R.dimen.driver_info_card_fab_bg_width) / 2 - radius);

        LayoutParams layoutParams = new LayoutParams(size, size);
        layoutParams.setMargins(0, (int) (height - radius), marginEnd, 0);
        layoutParams.gravity = Gravity.END;
        codriverFab.setLayoutParams(layoutParams);
    }

    /**
     * The FAB dims whenever the driver is driving. The icons dim only when driving without a
     * pending switch, which matches the guard in the open actions.
     */
    public void updateDisabledState() {
        Driver currentDriver = DriverSession2.getCurrentDriver();
        driving = DriverSession2.isDriving(currentDriver);

        if (driving) {
            codriverFab.setAlpha(0.5f);
        } else {
            codriverFab.setAlpha(1.0f);
        }

        if (driving && !DriverSession2.isDriverSwitchPending()) {
            inspectionModeIcon.setAlpha(0.5f);
            resendHosLogsIcon.setAlpha(0.5f);
            manageLogsIcon.setAlpha(0.5f);
            summaryScreenIcon.setAlpha(0.5f);
            shipmentsIcon.setAlpha(0.5f);
        } else {
            inspectionModeIcon.setAlpha(1.0f);
            resendHosLogsIcon.setAlpha(1.0f);
            manageLogsIcon.setAlpha(1.0f);
            summaryScreenIcon.setAlpha(1.0f);
            shipmentsIcon.setAlpha(1.0f);
        }
    }

    protected void reload() {
        refresh();
    }

    private void openInspectionMode() {
        if (driving && !DriverSession2.isDriverSwitchPending()) {
            ToastHelper.showToastForContextRes(getContext(), R.string.disabled_while_driving);
            return;
        }

        FragmentHostActivity.showFragment(getContext(), FragmentType.INSPECTION_MODE, null);
    }

    /**
     * The driving guard runs first. Then an ELD-compliant driver gets the export chooser, an AOBRD
     * driver runs DriverReportTask on the thread pool, and a null or other driver gets a
     * not-available toast.
     */
    private void resendHosLogs() {
        final Driver driver = DriverSession2.getCurrentDriver();
        if (driving && !DriverSession2.isDriverSwitchPending()) {
            ToastHelper.showToastForContextRes(getContext(), R.string.disabled_while_driving);
            return;
        } else if (driver != null && driver.isELDCompliance()) {
            DialogManager.showDialog(getContext(), DialogType.DIALOG_CHOOSE_EXPORT_METHOD);
        } else if (driver != null && driver.isAOBRDCompliance()) {
            new DriverReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ToastHelper.showToastForContextRes(getContext(), R.string.not_available);
        }
    }

    private void openManageLogs() {
        final Driver driver = DriverSession2.getCurrentDriver();
        if (driving && !DriverSession2.isDriverSwitchPending()) {
            ToastHelper.showToastForContextRes(getContext(), R.string.disabled_while_driving);
            return;
        }

        // Any driver that is not AOBRD, including null, opens the ELD screen.
        if (driver != null && driver.isAOBRDCompliance()) {
            FragmentHostActivity.showFragment(getContext(), FragmentType.MANAGE_LOGS_AOBRD, null);
        } else {
            FragmentHostActivity.showFragment(getContext(), FragmentType.MANAGE_LOGS_ELD, null);
        }
    }

    private void openSummaryScreen() {
        if (driving && !DriverSession2.isDriverSwitchPending()) {
            ToastHelper.showToastForContextRes(getContext(), R.string.disabled_while_driving);
            return;
        }

        FragmentHostActivity.showFragment(getContext(), FragmentType.SUMMARY_SCREEN, null);
    }


    private void openShipments() {
        if (driving && !DriverSession2.isDriverSwitchPending()) {
            ToastHelper.showToastForContextRes(getContext(), R.string.disabled_while_driving);
            return;
        }

        FragmentHostActivity.showFragment(getContext(), FragmentType.SHIPMENT, null);
    }

    /**
     * The popup menu is inflated into PopupMenu.getMenu() and shown. The
     * reflective lookup of mPopup only makes the field accessible.
     */
    protected void showCodriverMenu() {
        PopupMenu popupMenu = new PopupMenu(getContext(), moreButton);
        popupMenu.getMenuInflater().inflate(R.menu.codriver_more_menu, popupMenu.getMenu());

        try {
            Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.show();

        // The listener is set after show. Item clicks arrive later on the UI thread, so it is in
        // place in time.
        popupMenu.setOnMenuItemClickListener(this::onMakeCodriverPresenterSelected);
    }

    private boolean onMakeCodriverPresenterSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.make_codriver_presenter:
                // All drivers must be logged in. Returning false leaves the item click unconsumed.
                if (!DriverSessionHolder.INSTANCE.isAllLogged()) {
                    ToastHelper.showToastForContextRes(getContext(), R.string.login_oproceed);
                    return false;
                }

                // The presented driver changes only when a co-driver exists, but the theme event
                // is posted either way.
                if (DriverSessionHolder.INSTANCE.getCoDriver() != null) {
                    DriverSession2.setPresentedDriver(DriverSessionHolder.INSTANCE.getCoDriver().getId());
                }

                EventBus.post("CHANGE_THEME_OF_APP");
                return true;
        }
        return false;
    }

    protected void showPresenterMenu() {
        PopupMenu popupMenu = new PopupMenu(getContext(), presenterIcon);
        popupMenu.getMenuInflater().inflate(R.menu.codriver_presenter_more_menu, popupMenu.getMenu());

        try {
            Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(this::onMakeDriverPresenterSelected);
    }

    private boolean onMakeDriverPresenterSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.make_driver_presenter:
                if (!DriverSessionHolder.INSTANCE.isAllLogged()) {
                    ToastHelper.showToastForContextRes(getContext(), R.string.login_oproceed);
                    return false;
                }

                // Presents the driver whose id getDrivingDriverId returns, then posts the same
                // theme event.
                DriverSession2.setPresentedDriver(DriverSessionHolder.INSTANCE.getDrivingDriverId());
                EventBus.post("CHANGE_THEME_OF_APP");
                return true;
        }
        return false;
    }

    protected void resetCodriver() {
        // Login is checked before driving. Unlike the icon actions, a pending switch does not lift
        // the driving block. After the switch, refresh redraws the card.
        if (!DriverSessionHolder.INSTANCE.isAllLogged()) {
            ToastHelper.showToastForContextRes(getContext(), R.string.login_oproceed);
            return;
        }

        if (driving) {
            ToastHelper.showToastForContextRes(getContext(), R.string.disabled_while_driving);
            return;
        }

        DriverSession2.switchDriver();

        refresh();
    }

    /**
     * Each of these entry points relies on the driving guard inside the action it calls.
     */
    protected void onInspectionIconClick() {
        openInspectionMode();
    }

    protected void onSummaryIconClick() {
        openSummaryScreen();
    }

    protected void onManageLogsIconClick() {
        openManageLogs();
    }

    protected void onResendLogsIconClick() {
        resendHosLogs();
    }

    protected void onShipmentsIconClick() {
        openShipments();
    }
}
