package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;



import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.AppContextHolder;
import com.brisazo.util.AppContextProvider;
import com.brisazo.util.SharedPrefs;
import com.orm.SugarContext;
import com.valnovo.mobileclient.activity.LoginActivity_;
import com.valnovo.mobileclient.activity.StartActivity_;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.fragment.VehiclePagerFragment;
import com.valnovo.mobileclient.service.EngineDataService_;
import com.valnovo.mobileclient.task.DeleteOldApkTask;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ForegroundNotifier;
import com.valnovo.mobileclient.utils.LocaleUtils;
import com.valnovo.mobileclient.utils.PhotoUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * The app's start as its users start it, with Robolectric as the host and the stand-in fleet
 * server (stubs/fleetserver) on loopback: StartActivity_, the permissions, the engine service, the
 * login screen, and a seeded driver's login up to the choice of the company's vehicles.
 * Each screen reached is saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private static Process server;
    private static int port;

    @BeforeClass
    public static void startFleetServer() throws Exception {
        server = new ProcessBuilder("java", "stubs/fleetserver/FleetServer.java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
    }

    @AfterClass
    public static void stopFleetServer() {
        server.destroy();
    }

    /** The steps FieldWarriorApplication.onCreate leaves out under Robolectric, by the app's own code. */
    static void initApp(Application app) {
        SharedPrefs.instance.initialize(app);
        FeatureFlags.init(app);
        new AppContextHolder(app);
        LocaleUtils.setAppLocale(LocaleUtils.loadAppLocale(), app);
        SugarContext.init(app);
        AppContextProvider.INSTANCE.init(app);
        PhotoUtils.purgeOldTempImages();
        new DeleteOldApkTask().start();
        LogSupport.purgeStaleLogsInBackground();
        ErrorReporter.init(app);
        ForegroundNotifier.createNotificationChannel();
        app.getSharedPreferences(AppPreferences.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                .edit().putString(AppPreferences.FLEET_SERVER_HOST, "127.0.0.1:" + port).commit();
    }

    static void saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }

    static void pressDialogButton(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog is shown", dialog);
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers every permission prompt the activity shows with "Allow", as a user does. */
    static void allowPermissionPrompts(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request, answered = null;
        while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            shadow.grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The start as a user goes through it, up to the login screen. */
    static Activity openLoginScreen(Application app) throws Exception {
        initApp(app);
        Activity start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        saveScreen(start, "start");

        // the location disclosure, the permission prompts, then the optional logs folder, which the user skips
        pressDialogButton(R.id.dialog_info_positive_button);
        allowPermissionPrompts(start);
        if (ShadowDialog.getLatestDialog().isShowing()) {
            pressDialogButton(R.id.dialog_info_negative_button);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the start opened no screen", next);
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());

        // the engine service as launchNextActivity starts it; no device is attached
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EngineDataService_.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(EngineDataService_.class, service).create().startCommand(0, 1);

        Activity login = Robolectric.buildActivity(LoginActivity_.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        saveScreen(login, "login");
        return login;
    }

    static void logIn(Activity login, String user, String password, String companyKey) {
        ((EditText) login.findViewById(R.id.login_edit_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) login.findViewById(R.id.company_key_edit_text)).setText(companyKey);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void startAndLoginReachVehicleChoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity login = openLoginScreen(app);
        logIn(login, "jsmith", "trucker1", "ACME");

        // the login stages: server login, driver access, then the vehicles of the company to choose from
        FragmentManager fragments = ((AppCompatActivity) login).getSupportFragmentManager();
        for (int i = 0; i < 100 && !(fragments.findFragmentByTag("CURRENT_MAIN_FRAGMENT") instanceof VehiclePagerFragment); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("the login did not reach the vehicle choice",
                fragments.findFragmentByTag("CURRENT_MAIN_FRAGMENT") instanceof VehiclePagerFragment);
        shadowOf(Looper.getMainLooper()).idle();
        saveScreen(login, "vehicles");
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity login = openLoginScreen(app);
        logIn(login, "jsmith", "wrong", "ACME");
        String refusal = app.getString(R.string.login_fault_wrong_password_info);
        for (int i = 0; i < 100 && !refusal.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
    }
}
