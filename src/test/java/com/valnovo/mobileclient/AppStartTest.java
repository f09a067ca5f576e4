/*
 * Boots the app under Robolectric against a fleet server process from stubs/fleetserver, reached
 * on loopback through FleetServerRelay, and gives the other scenario tests their shared steps.
 * startFleetServer must come first: it sets the port that initApp stores as the app's server host
 * and starts the request log read by received, awaitRequest and assertRefused. openLoginScreen and
 * reachMainMenu then build a Robolectric controller for each activity the app starts, keeping the
 * login and main screen controllers in static fields that later steps pause, restart or replace.
 * Every wait is a bounded loop over runFor, which advances the main looper's clock while
 * background threads run.
 */
package com.valnovo.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.AppContextHolder;
import com.brisazo.util.AppContextProvider;
import com.brisazo.util.SharedPrefs;
import com.google.android.material.tabs.TabLayout;
import com.orm.SugarContext;
import com.valnovo.mobileclient.activity.FullScreenActivity_;
import com.valnovo.mobileclient.activity.LoginActivity_;
import com.valnovo.mobileclient.activity.MenuActivity_;
import com.valnovo.mobileclient.activity.StartActivity_;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.fragment.SettingsFragment;
import com.valnovo.mobileclient.fragment.VehiclePagerFragment;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.service.EngineDataService_;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.task.DeleteOldApkTask;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ForegroundNotifier;
import com.valnovo.mobileclient.utils.LocaleUtils;
import com.valnovo.mobileclient.utils.PhotoUtils;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's start as its users start it, with Robolectric as the host and the stand-in fleet
 * server (stubs/fleetserver) on loopback: StartActivity_, the permissions, the engine service, the
 * login screen, and a seeded driver's login through the vehicle choice, the login form and the
 * server's message to the main menu and its drawer.
 * Each screen reached is saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * The running server process; only startFleetServer assigns it, so after stopFleetServer it
     * still refers to the destroyed process.
     */
    private static Process server;
    /**
     * Set by the first watchForHang call, so only one watcher thread is started per JVM.
     */
    private static boolean watching;
    /**
     * The relay's port that the app connects to, not the server's own port; initApp writes it into
     * the app's preferences.
     */
    private static int port;
    /**
     * Request lines the reader thread appends while test code reads them; iterating it must hold
     * its lock, as received does.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The current login and main screen controllers; reachMainMenu, followRestart and logOut
     * replace them as activities end and start, and openFullScreen and closeFullScreen drive
     * menuScreen's lifecycle.
     */
    private static ActivityController<LoginActivity_> loginScreen;
    static ActivityController<MenuActivity_> menuScreen;

    /** Starts a fresh fleet server stand-in (seeded from its data file) in place of the last one. */
    static void startFleetServer() throws Exception {
        // The previous process is destroyed first, so two servers never run side by side.
        stopFleetServer();
        watchForHang();
        // Stderr is merged into stdout so one stream carries everything; the first line must end
        // with a colon and the port, e.g. a line ending in ":43817" yields 43817.
        server = new ProcessBuilder("java", "stubs/fleetserver/FleetServer.java", "0").redirectErrorStream(true).start();
        // A local copy for the shutdown hook, so the hook ends this process even after server
        // refers to a later one.
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Read on this thread before the reader starts, so the port line is never taken for a
        // request.
        String line = out.readLine();
        // the app goes through a relay that a test can close to make the server unreachable
        port = FleetServerRelay.start(Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim()));
        // Cleared so received sees only what this server gets.
        requests.clear();
        Thread reader = new Thread(() -> {
            try {
                for (String request; (request = out.readLine()) != null; ) {
                    // Only lines prefixed "REQ " are kept, with the four-character prefix cut off;
                    // all other output is still read, which keeps the process's output pipe
                    // drained.
                    if (request.startsWith("REQ ")) {
                        requests.add(request.substring(4));
                    }
                }
            } catch (IOException ended) {
                // the stand-in was stopped
            }
        });
        // A daemon, so its blocking readLine never keeps the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Once a test JVM runs 20 minutes (surefire ends it at 25, see the pom), prints where the test's thread
     * and each blocked thread stand, so that CI's output shows what a hung test waits for.
     */
    private static void watchForHang() {
        // Only the first startFleetServer of the JVM starts the watcher, and the thread of that
        // call is the one whose stack gets printed in full.
        if (watching) {
            return;
        }
        watching = true;
        Thread test = Thread.currentThread();
        Thread watch = new Thread(() -> {
            try {
                // 20 * 60_000 ms is 20 minutes; an interrupt ends the watcher without printing.
                Thread.sleep(20 * 60_000L);
            } catch (InterruptedException ended) {
                return;
            }
            Thread.getAllStackTraces().forEach((thread, frames) -> {
                // Only the recorded thread and threads blocked on a monitor are printed; waiting
                // or sleeping threads are left out.
                if (thread == test || thread.getState() == Thread.State.BLOCKED) {
                    System.out.println("HUNG? " + thread.getName() + " " + thread.getState());
                    // The recorded thread shows up to 40 frames, every other thread 8, keeping the
                    // dump short.
                    Arrays.stream(frames).limit(thread == test ? 40 : 8).forEach(frame -> System.out.println("\tat " + frame));
                }
            });
        });
        // A daemon, so the sleeping watcher never delays the JVM's exit.
        watch.setDaemon(true);
        watch.start();
    }

    @AfterClass
    public static void stopFleetServer() {
        // Runs after the class and at the start of each startFleetServer; the relay is not touched
        // here.
        if (server != null) {
            server.destroy();
        }
    }

    /** Adds a row to the running stand-in's data, written as a line of its data file (e.g. a notification for the device). */
    static void addServerRow(String row) throws IOException {
        // Needs a started server: the row goes to the process's standard input, flushed at once
        // rather than left in a buffer.
        server.getOutputStream().write((row + "\n").getBytes());
        server.getOutputStream().flush();
    }

    /** The requests of the function (its name as sent, any case) the stand-in received, each as its plaintext line. */
    static List<String> received(String function) {
        // A case-insensitive prefix test: for function GPS.X a line beginning 'gw','1','gps.x',
        // matches, while the trailing comma keeps a function GPS.XY from matching.
        List<String> found = new ArrayList<>();
        // The lock keeps the reader thread from appending while the list is iterated.
        synchronized (requests) {
            for (String request : requests) {
                if (request.toLowerCase().startsWith("'gw','1','" + function.toLowerCase() + "',")) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** The argument values of a request as the stand-in received it (after its function name and call type). */
    static String[] arguments(String request) {
        List<String> values = new ArrayList<>();
        // Each quoted value is captured with doubled quotes allowed inside it, then unescaped.
        java.util.regex.Matcher value = java.util.regex.Pattern.compile("'((?:[^']|'')*)'").matcher(request);
        while (value.find()) {
            values.add(value.group(1).replace("''", "'"));
        }
        // The first four quoted values are dropped: for 'gw','1','GPS.X','S','a','it''s' the
        // result is [a, it's].
        return values.subList(4, values.size()).toArray(new String[0]);
    }

    /** Runs the app until the stand-in has received a request of the function with each value among its arguments; returns it. */
    static String awaitRequest(String function, String... values) throws InterruptedException {
        // 600 rounds of runFor(100) give the app about 60 s of its clock, some 30 s of real
        // sleeps, before failing.
        for (int i = 0; i < 600; i++) {
            for (String request : received(function)) {
                // A request matches when its arguments contain every given value, in any order and
                // position; the first such request found is returned.
                if (Arrays.asList(arguments(request)).containsAll(Arrays.asList(values))) {
                    return request;
                }
            }
            runFor(100);
        }
        // The failure lists every request received, to show what arrived instead.
        throw new AssertionError("the fleet server stand-in received no " + function + " with " + Arrays.toString(values)
                + "; it received " + requests);
    }

    /** The steps FieldWarriorApplication.onCreate leaves out under Robolectric, by the app's own code. */
    static void initApp(Application app) {
        // Needs startFleetServer to have run, since the host written at the end uses its port.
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
        // commit writes synchronously, so the loopback host and relay port are stored before
        // openLoginScreen builds StartActivity_.
        app.getSharedPreferences(AppPreferences.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                .edit().putString(AppPreferences.FLEET_SERVER_HOST, "127.0.0.1:" + port).commit();
    }

    static void saveScreen(Activity activity, String name) throws Exception {
        // The decor view is measured and laid out at exactly 1080 by 1920 pixels before drawing,
        // so every saved screen has that size.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use; an existing PNG of the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }

    static void pressDialogButton(int buttonId) {
        // Acts on the most recently created dialog, which must exist; the idle then runs what the
        // click posted to the main thread.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog is shown", dialog);
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers every permission prompt the activity shows with "Allow", as a user does. */
    static void allowPermissionPrompts(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request, answered = null;
        // The loop ends when no prompt is pending or the last request is the one just answered, so
        // the same request is never granted twice.
        while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            // The shadow grants the permissions before the result is delivered, so permission
            // checks made while the app handles the result already see them.
            shadow.grantPermissions(request.requestedPermissions);
            // the answer comes back as Android delivers it, which also ends the open request
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every permission is reported granted.
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
            // Idling lets the app react to the result, which may raise the next prompt that the
            // loop then answers.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The start as a user goes through it, up to the login screen. */
    static Activity openLoginScreen(Application app) throws Exception {
        initApp(app);
        // setup takes the activity through create, start and resume; the idle then runs what those
        // steps posted.
        ActivityController<StartActivity_> startScreen = Robolectric.buildActivity(StartActivity_.class).setup();
        Activity start = startScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        saveScreen(start, "start");

        // the location disclosure, the permission prompts, then the optional logs folder, which the user skips
        pressDialogButton(R.id.dialog_info_positive_button);
        allowPermissionPrompts(start);
        // Only the latest dialog is checked: if it still shows, its negative button is pressed,
        // otherwise nothing is done.
        if (ShadowDialog.getLatestDialog().isShowing()) {
            pressDialogButton(R.id.dialog_info_negative_button);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        // Started intents that name no component are skipped, so the first explicit one must be
        // the login screen.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the start opened no screen", next);
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        // the start screen finished itself when it opened the next one, and goes as Android ends it
        assertTrue(start.isFinishing());
        startScreen.pause().stop().destroy();

        // the engine service as launchNextActivity starts it; no device is attached
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EngineDataService_.class.getName(), service.getComponent().getClassName());
        // The service is created and given a start command with flags 0 and start id 1; it is
        // never bound or destroyed here.
        Robolectric.buildService(EngineDataService_.class, service).create().startCommand(0, 1);

        // The login screen is built from the intent the start screen sent, so it gets that
        // intent's extras; its controller is kept for reachMainMenu to end.
        loginScreen = Robolectric.buildActivity(LoginActivity_.class, next).setup();
        Activity login = loginScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        saveScreen(login, "login");
        return login;
    }

    /**
     * Fills the three fields and clicks without running the looper; callers run it afterwards.
     */
    static void logIn(Activity login, String user, String password, String companyKey) {
        ((EditText) login.findViewById(R.id.login_edit_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) login.findViewById(R.id.company_key_edit_text)).setText(companyKey);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void startAndLoginReachMainMenu() throws Exception {
        startFleetServer();
        Application app = RuntimeEnvironment.getApplication();
        Activity login = openLoginScreen(app);

        // an empty field gets the app's own check, a wrong password the server's refusal
        logIn(login, "jsmith", "", "ACME");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty password is refused through the field's error text, before anything reaches the
        // server.
        assertEquals(app.getString(R.string.field_is_empty),
                String.valueOf(((EditText) login.findViewById(R.id.password_edit_text)).getError()));
        logIn(login, "jsmith", "wrong", "ACME");
        String refusal = app.getString(R.string.login_fault_wrong_password_info);
        // Polls up to 100 times 100 ms, about 10 s of app time, for the refusal toast.
        for (int i = 0; i < 100 && !refusal.equals(ShadowToast.getTextOfLatestToast()); i++) {
            runFor(100);
        }
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());

        // a second later (the screen drops a submit within a second of the last), the right password
        runFor(1000);
        logIn(login, "jsmith", "trucker1", "ACME");

        Activity menu = reachMainMenu(app, login);

        // the location the driver allowed at the start is held, and the app's GPS tracking listens to the GPS
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The check needs at least one listener registered with the GPS provider.
        assertFalse("GPS tracking did not start", shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // the drawer that DrawerController builds, opened by the toolbar's menu button after the full-screen login
        // form, shows the app's version; Back closes it
        assertNotNull("the menu has no drawer", menu.findViewById(R.id.material_drawer_recycler_view));
        menu.findViewById(R.id.toolbar_hamburger_button).performClick();
        // runDrawn rather than runFor, since the drawer slides only while it is drawn.
        runDrawn(menu, 1000);
        saveScreen(menu, "drawer");
        // findShown skips hidden views, so a found header shows the drawer is open.
        View version = findShown(menu.getWindow().getDecorView(), R.id.material_drawer_account_header_email);
        assertNotNull("the drawer is not shown", version);
        assertEquals(app.getString(R.string.eld_with_version, "1.0.0"), ((TextView) version).getText().toString());
        menu.onBackPressed();
        runDrawn(menu, 1000);

        // a row used, the drawer opens again from the menu button and reaches its lowest rows
        FragmentManager menuFragments = ((AppCompatActivity) menu).getSupportFragmentManager();
        clickDrawerRow(menu, "Settings");
        // The main content fragment is looked up under the tag "CURRENT_MAIN_FRAGMENT".
        assertTrue(menuFragments.findFragmentByTag("CURRENT_MAIN_FRAGMENT") instanceof SettingsFragment);
        clickDrawerRow(menu, "Log in co-driver");
        // The co-driver login opens as a fragment under its DialogType tag.
        assertNotNull("the co-driver login did not open", menuFragments.findFragmentByTag(DialogType.DIALOG_LOGIN_CODRIVER.getTag()));
    }

    /** The start and a seeded driver's login (jsmith on Truck 101) against a fresh stand-in, to the main menu. */
    static Activity startAndLogIn() throws Exception {
        return startAndLogIn("jsmith", "trucker1");
    }

    /** The start and the login of another seeded driver of ACME on Truck 101, to the main menu. */
    static Activity startAndLogIn(String user, String password) throws Exception {
        // Each call starts a new server, so a scenario begins with an empty request log.
        startFleetServer();
        Application app = RuntimeEnvironment.getApplication();
        Activity login = openLoginScreen(app);
        logIn(login, user, password, "ACME");
        return reachMainMenu(app, login);
    }

    /** From a submitted login: the vehicle choice (Truck 101), the login form, the server's message and the stages, to the main menu. */
    static Activity reachMainMenu(Application app, Activity login) throws Exception {
        return reachMainMenu(app, login, true);
    }

    /** As above; offline (serverMessage false) there is no system message of the server to confirm. */
    static Activity reachMainMenu(Application app, Activity login, boolean serverMessage) throws Exception {
        // the login stages: server login, driver access, then the vehicles of the company to choose from
        FragmentManager fragments = ((AppCompatActivity) login).getSupportFragmentManager();
        // Up to 300 polls of 100 ms, about 30 s of app time, until the main fragment is the
        // vehicle pager.
        for (int i = 0; i < 300 && !(fragments.findFragmentByTag("CURRENT_MAIN_FRAGMENT") instanceof VehiclePagerFragment); i++) {
            runFor(100);
        }
        assertTrue("the login did not reach the vehicle choice",
                fragments.findFragmentByTag("CURRENT_MAIN_FRAGMENT") instanceof VehiclePagerFragment);
        shadowOf(Looper.getMainLooper()).idle();
        saveScreen(login, "vehicles");

        // the driver picks a truck of the company, once listed, and confirms it
        View row = null;
        // The assignment inside the condition keeps the last lookup, so row is non-null as soon as
        // the truck's text is shown.
        for (int i = 0; i < 100 && (row = findView(login.getWindow().getDecorView(), "Truck 101")) == null; i++) {
            runFor(100);
        }
        assertNotNull("the company's truck is not listed", row);
        // Climbs from the text view to the list's direct child, so the click reaches the row view
        // itself.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // button_ok is clicked only after the row click's effects are idled, so the chosen truck
        // is in place.
        login.findViewById(R.id.button_ok).performClick();

        // the driver profile stages open the main menu; the login screen finished itself and goes as Android ends it
        Intent menuIntent = waitForStartedActivity(app, MenuActivity_.class);
        assertNotNull("the login did not open the main menu", menuIntent);
        assertTrue(login.isFinishing());
        loginScreen.pause().stop().destroy();

        // the main screen asks for a new toolbar layout on every global layout (BaseNavigationActivity.onGlobalLayout),
        // so its frames never stop: from here they run by the clock, not each right after the last
        ShadowChoreographer.setPaused(true);
        // The choreographer is paused before the main screen is built, so its frames are
        // clock-driven from the first one.
        menuScreen = Robolectric.buildActivity(MenuActivity_.class, menuIntent).setup();
        Activity menu = menuScreen.get();

        // The login form screen is saved and closed, and menuScreen resumed, before the server
        // message is looked for.
        fillLoginForm(app);

        // the server's system message is read and confirmed
        FragmentManager menuFragments = ((AppCompatActivity) menu).getSupportFragmentManager();
        DialogFragment message = null;
        // With serverMessage false the condition fails at once and the loop never runs; otherwise
        // it polls up to 100 times until the fragment's dialog is showing.
        for (int i = 0; serverMessage && i < 100 && (message == null || message.getDialog() == null || !message.getDialog().isShowing()); i++) {
            runFor(100);
            message = (DialogFragment) menuFragments.findFragmentByTag(DialogType.DIALOG_SYSTEM_MESSAGE.getTag());
        }
        if (serverMessage) {
            assertNotNull("the server's system message was not shown", message);
            // The short run lets the dialog's show listener wire its buttons before the positive
            // one is clicked.
            runFor(200);
            ((AlertDialog) message.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }

        // the rest of the stages (logs, stops, downloads, ...) run to their end
        LoginController stages = DriverSession2.getLoginController(DriverSession2.getCurrentDriver());
        // Polls up to 240 times 500 ms, about 2 minutes of app time, while the login controller is
        // still proceeding.
        for (int i = 0; i < 240 && stages.isProceeding(); i++) {
            runFor(500);
        }
        // The failure message names the stage the controller would run next.
        assertFalse("the login stopped at " + stages.getNextStage(), stages.isProceeding());
        runFor(1000);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.toolbar).getVisibility());
        saveScreen(menu, "main-menu");
        return menu;
    }

    /** The company's login form opens on its own screen over the menu; the driver fills it in and saves it, back to the menu. */
    static void fillLoginForm(Application app) throws Exception {
        // Needs menuScreen to be the current main screen, since openFullScreen stops it.
        ActivityController<FullScreenActivity_> formScreen = openFullScreen(app);
        View form = formScreen.get().getWindow().getDecorView();
        // After the screenshot, findView with null returns the first shown text field of the form,
        // which gets the value.
        saveScreen(formScreen.get(), "login-form");
        ((EditText) findView(form, null)).setText("SEAL-1");
        findView(form, app.getString(R.string.save)).performClick();
        // Up to 100 polls of 100 ms wait for the saved form to finish itself.
        for (int i = 0; i < 100 && !formScreen.get().isFinishing(); i++) {
            runFor(100);
        }
        assertTrue("the saved login form stayed open", formScreen.get().isFinishing());
        closeFullScreen(formScreen);
    }

    /** The screen the app opened full screen over the main screen (a form, a DVIR), once started. */
    static ActivityController<FullScreenActivity_> openFullScreen(Application app) throws InterruptedException {
        Intent intent = waitForStartedActivity(app, FullScreenActivity_.class);
        assertNotNull("no full screen opened", intent);
        // The main screen is paused and stopped before the full screen is built, as when another
        // activity covers it.
        menuScreen.pause().stop();
        ActivityController<FullScreenActivity_> screen = Robolectric.buildActivity(FullScreenActivity_.class, intent);
        // Set before setup, so the activity is not the task's root from its first lifecycle step
        // on.
        shadowOf(screen.get()).setIsTaskRoot(false);
        screen.setup();
        runFor(2000);
        return screen;
    }

    /** Ends the full screen that finished itself, as Android does, and brings the main screen back. */
    static void closeFullScreen(ActivityController<FullScreenActivity_> screen) {
        // Call only after the screen has finished itself; the main screen returns through restart,
        // start and resume, as after being covered.
        screen.pause().stop().destroy();
        menuScreen.restart().start().resume();
    }

    /** Runs the main looper for the given time of the app's clock, while its background threads go on. */
    static void runFor(long millis) throws InterruptedException {
        // Runs in 100 ms steps and rounds up: runFor(250) takes three steps, 300 ms of the
        // looper's clock, and runFor(0) does nothing.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The 50 ms real sleep per step gives background threads time, so runFor(1000) sleeps
            // about half a second of wall time.
            Thread.sleep(50);
        }
    }

    /** A GPS fix as the device's receiver reports it now, at the position and speed (m/s). */
    static void gpsFix(double latitude, double longitude, float speed) {
        // The GPS provider is set on the fix, so listeners registered for GPS_PROVIDER receive it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Both the wall time and the boot-relative time are set from the current clocks, so the
        // fix carries current timestamps.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the location manager's registered listeners.
        shadowOf(locations).simulateLocation(fix);
    }

    /** The truck stands at the position: two GPS fixes, as the app trusts a fix once the next one follows. */
    static void standAt(double latitude, double longitude) throws InterruptedException {
        // Zero speed for both fixes; 6 s pass between them and 2 s after the second, so the app
        // has handled both.
        gpsFix(latitude, longitude, 0);
        runFor(6000);
        gpsFix(latitude, longitude, 0);
        runFor(2000);
    }

    /** On the HOS screen: taps the duty status's tab and confirms the sub-status dialog it opens with OK. */
    static void changeDutyStatus(Activity menu, String status) throws InterruptedException {
        TabLayout tabs = (TabLayout) findShown(menu.getWindow().getDecorView(), R.id.duty_status_tab_layout);
        assertNotNull("the HOS screen is not shown", tabs);
        // Every tab whose view shows the status text is clicked, not just the first.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (findView(tabs.getTabAt(i).view, status) != null) {
                tabs.getTabAt(i).view.performClick();
            }
        }
        runFor(1000);
        Dialog subtypes = ShadowDialog.getLatestDialog();
        // The latest dialog must be showing; it is cast to the appcompat AlertDialog to press its
        // positive button.
        assertTrue("no sub-status dialog for " + status, subtypes.isShowing());
        ((AlertDialog) subtypes).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(2000);
    }

    /**
     * On the HOS screen: the truck stands at the Newark yard and the driver goes On Duty for a minute of the wall clock,
     * by which the app counts duty time.
     */
    static void logOnDutyMinute(Activity menu) throws InterruptedException {
        standAt(40.7357, -74.1724);
        changeDutyStatus(menu, "On Duty");
        // Waits until the server receives the status insert with ON among its arguments.
        awaitRequest("GPS.android_inserteldhosstatus", "ON");
        // Timed by the wall clock, since runFor(1000) sleeps only about half a second; 61 s
        // ensures a full minute has passed.
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 61_000; ) {
            runFor(1000);
        }
    }

    static Intent waitForStartedActivity(Application app, Class<? extends Activity> screen) throws InterruptedException {
        // Each started intent is removed as it is examined, so non-matching ones are dropped; the
        // loop runs the app only while the queue is empty, up to about 30 s of app time.
        for (int i = 0; i < 300; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                runFor(100);
            } else if (started.getComponent() != null && screen.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        // null means no matching start came in time; callers assert on it.
        return null;
    }

    /**
     * The main screen restarts itself on a theme change (finishes and starts MenuActivity_ anew); carries the restart
     * out as Android does when it came within the time given. Returns the main screen in front.
     */
    static Activity followRestart(Activity menu, long millis) throws InterruptedException {
        // Polls in 100 ms steps, up to millis, while the main screen has not finished.
        for (long t = 0; t < millis && !menu.isFinishing(); t += 100) {
            runFor(100);
        }
        // No restart within the time: the same activity is returned.
        if (!menu.isFinishing()) {
            return menu;
        }
        Intent restart = waitForStartedActivity(RuntimeEnvironment.getApplication(), MenuActivity_.class);
        assertNotNull("the finished main screen was not started again", restart);
        // The old controller is ended before its replacement is built and menuScreen is replaced,
        // so callers must go on with the returned activity.
        menuScreen.pause().stop().destroy();
        menuScreen = Robolectric.buildActivity(MenuActivity_.class, restart).setup();
        runFor(1000);
        return menuScreen.get();
    }

    /** Runs the app until the dialog of the type is shown on the screen, then lets its show listener wire its buttons; returns it. */
    static DialogFragment awaitDialog(Activity activity, DialogType type) throws InterruptedException {
        DialogFragment dialog = null;
        // Polls up to 100 times 100 ms until the fragment with the type's tag exists and has
        // created its dialog.
        for (int i = 0; i < 100 && (dialog == null || dialog.getDialog() == null); i++) {
            runFor(100);
            dialog = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(type.getTag());
        }
        assertNotNull("no dialog " + type, dialog);
        runFor(300);
        return dialog;
    }

    /** Opens the drawer with the toolbar's menu button and clicks its row with the text, scrolling the list to it as a user does. */
    static void clickDrawerRow(Activity menu, String text) throws InterruptedException {
        menu.findViewById(R.id.toolbar_hamburger_button).performClick();
        runDrawn(menu, 1000);
        RecyclerView rows = (RecyclerView) findShown(menu.getWindow().getDecorView(), R.id.material_drawer_recycler_view);
        assertNotNull("the drawer is not shown", rows);
        // position counts scrolls; it does not advance while a stale row is waited out.
        for (int position = 0; ; ) {
            View row = findView(rows, text);
            if (row != null) {
                // Climbs to the list's direct child, so the click reaches the row view rather than
                // its text.
                while (row.getParent() != rows) {
                    row = (View) row.getParent();
                }
                // the app rebuilds the drawer as the session changes; its old rows stay shown while they go and drop a
                // click (no adapter position), on a device as here, so the click goes to the row of the new list
                if (rows.getChildViewHolder(row).getAdapterPosition() == RecyclerView.NO_POSITION) {
                    runDrawn(menu, 100);
                    continue;
                }
                row.performClick();
                runDrawn(menu, 1000);
                return;
            }
            // Fails once every position has been scrolled to: with 12 rows, positions 0 to 11 are
            // tried and the thirteenth lookup fails.
            if (position == rows.getAdapter().getItemCount()) {
                throw new AssertionError("the drawer has no row " + text);
            }
            // Scrolls one position further each round, then draws for 100 ms so the newly shown
            // rows are bound.
            rows.scrollToPosition(position++);
            runDrawn(menu, 100);
        }
    }

    /**
     * Runs the app like runFor while its window is drawn at each step, as a device draws its frames; Robolectric
     * draws none itself, and the drawer slides open and shut only as it is drawn.
     */
    static void runDrawn(Activity activity, long millis) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        // The canvas is sized from the decor view's current size, so the window must already be
        // laid out with a non-zero size.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 100) {
            runFor(100);
            // Drawing at each step is what advances the drawer's slide.
            root.draw(frame);
        }
    }

    /** The row of a list (its child) that shows the text, the list scrolled to it as a user does; null when no row does. */
    static View findRow(RecyclerView rows, String text) throws InterruptedException {
        // Up to itemCount + 1 lookups, with the scroll target clamped to the last position: with 5
        // rows it scrolls to 0, 1, 2, 3, 4 and 4 again.
        for (int position = 0; position <= rows.getAdapter().getItemCount(); position++) {
            View row = findView(rows, text);
            if (row != null) {
                while (row.getParent() != rows) {
                    row = (View) row.getParent();
                }
                return row;
            }
            rows.scrollToPosition(Math.min(position, rows.getAdapter().getItemCount() - 1));
            // A 100 ms run lets the list bind the rows scrolled into view.
            runFor(100);
        }
        return null;
    }

    /** Runs the app until a view with the text is shown in the activity's window; returns it. */
    static View awaitView(Activity activity, String text) throws InterruptedException {
        // Polls up to 100 times with 200 ms runs, about 20 s of app time, before failing.
        for (int i = 0; i < 100; i++) {
            View found = findView(activity.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
            runFor(200);
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Clicks the shown text as a user does: the click goes to the row or button that holds it. */
    static void clickText(Activity activity, String text) throws InterruptedException {
        View view = awaitView(activity, text);
        // Climbs to the nearest clickable ancestor; if none is clickable, the topmost view reached
        // is clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        runFor(1000);
    }

    /** Confirms the app's information dialogs (the queued ones one after another) with their OK button. */
    static void confirmInfoDialogs() throws InterruptedException {
        Dialog dialog;
        // Confirms up to 20 dialogs; it stops at the first latest dialog that is not showing or
        // has no info positive button.
        for (int i = 0; i < 20 && (dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing()
                && dialog.findViewById(R.id.dialog_info_positive_button) != null; i++) {
            dialog.findViewById(R.id.dialog_info_positive_button).performClick();
            // One second between clicks lets the next queued dialog show.
            runFor(1000);
        }
    }

    /**
     * Logs the driver out from the drawer as a user does ("Do you want to log out?" answered Yes, off
     * duty chosen), through the logout stages (they wait out the app's engine-data waits with no
     * device) to the login screen, which it returns.
     */
    static Activity logOut(Activity menu) throws Exception {
        clickDrawerRow(menu, menu.getString(R.string.logout_driver));
        confirmInfoDialogs();
        DialogFragment duty = awaitDialog(menu, DialogType.DIALOG_LOGOUT_DUTY_STATUS_CHANGE);
        ((AlertDialog) duty.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = null;
        // Up to three waits of about 30 s of app time each, since one wait may end before the
        // logout stages finish.
        for (int i = 0; i < 3 && next == null; i++) {
            next = waitForStartedActivity(RuntimeEnvironment.getApplication(), LoginActivity_.class);
        }
        assertNotNull("the logout did not open the login screen", next);
        assertTrue("the main screen stayed", menu.isFinishing());
        // The main controller is ended and loginScreen replaced, so a later reachMainMenu ends
        // this login screen.
        menuScreen.pause().stop().destroy();
        loginScreen = Robolectric.buildActivity(LoginActivity_.class, next).setup();
        return loginScreen.get();
    }

    /** The list the screen shows now (a screen may build its view anew when the driver's data changes). */
    static RecyclerView shownList(Activity activity) {
        // findShown skips hidden views, so a list that is no longer shown is not returned; the
        // result is null when no list is shown, and callers read it anew after the app may
        // rebuild.
        return (RecyclerView) findShown(activity.getWindow().getDecorView(), R.id.recycler_view);
    }

    /** Runs the app until the stand-in has received the function, which rides on the periodic status (!N, every 60 s); returns it. */
    static String awaitPeriodicRequest(String function, String... values) throws InterruptedException {
        // Up to 90 runs of 2 s, about 3 minutes of app time, for the first request of the
        // function; awaitRequest then looks for one with the values.
        for (int i = 0; i < 90 && received(function).isEmpty(); i++) {
            runFor(2000);
        }
        return awaitRequest(function, values);
    }

    /** The dialog of the screen's floating add button, as a user opens it. */
    static AlertDialog openAddDialog(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.floating_action_button).performClick();
        runFor(1000);
        // The latest dialog is cast, so the add button must open an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the text into the (first) text field in the view, as a user does. */
    static void type(View field, String text) {
        ((EditText) findView(field, null)).setText(text);
    }

    /** Presses the dialog's positive button and checks the input is refused: the dialog stays with the error, nothing is sent. */
    static void assertRefused(AlertDialog dialog, String error, String function) throws InterruptedException {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(500);
        assertTrue("the input was not refused", dialog.isShowing());
        assertNotNull("no error " + error, findView(dialog.getWindow().getDecorView(), error));
        // Counts every request of the function since startFleetServer, not only those after this
        // press.
        assertTrue(function + " was sent", received(function).isEmpty());
    }

    /** Opens the drop-down and picks the item. */
    static void choose(View dialog, int dropDown, String item) throws InterruptedException {
        // dropDown is the id of a view holding the Spinner with id dropdown.
        Spinner spinner = dialog.findViewById(dropDown).findViewById(R.id.dropdown);
        spinner.performClick();
        runFor(300);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, exactly and case-sensitively.
            if (item.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                spinner.setSelection(i);
                runFor(300);
                return;
            }
        }
        throw new AssertionError("the drop-down has no " + item);
    }

    /** The first shown view with the id. */
    static View findShown(View view, int id) {
        // A hidden view ends the search of its whole subtree; isShown is false when the view or
        // any ancestor is not visible.
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        // Depth-first in child order, so the first match in that order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view with the text, or with no text given, the first shown text field. */
    static View findView(View view, String text) {
        // As in findShown, a hidden view ends the search of its subtree. With text null any shown
        // EditText matches; otherwise a TextView whose text equals the string exactly matches, so
        // EditText and Button views can match too.
        if (!view.isShown()) {
            return null;
        }
        if (text == null ? view instanceof EditText
                : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
