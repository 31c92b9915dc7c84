/*
 * Robolectric tests that drive the app the way a user would: the PIN screen, the main screen, the
 * sign-out paths, push messages and a real VPN connection to a ServerSocket on the loopback
 * address. setUp builds one OpenVpnService and registers its LocalBinder as the target of every
 * bind to that class, so the activities and the tests see the same service instance. Robolectric
 * records started activities and services without running them, so helpers take the started
 * intents, build the next activity and call onStartCommand by hand. Main-looper work runs only
 * when idle moves the paused clock forward.
 */
package app.alvilin;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.openconnect.R;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Nine digits, the length the PIN field keeps.
     */
    private static final String PIN = "123456789";
    private AlvilinApp app;
    private OpenVpnService service;

    @Before
    public void setUp() {
        app = (AlvilinApp) RuntimeEnvironment.getApplication();
        // frames run only as the clock moves: MainActivity's spinner turns until it is hidden, and would never idle
        ShadowChoreographer.setPaused(true);
        // Automatic time on, so the auto-time alert appears only in the test that turns it off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        // onBind with an action-less intent returns LocalBinder, which is what VPNConnector casts
        // to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
    }

    // --- helpers: the host's part, and the state a verified PIN leaves ---

    private void signIn(String server, String password, long expiry) {
        // Writes a signed-in state: auth true, the PIN and its expiry, a reseller id, and the VPN
        // server, user, password and name under the app's resource keys.
        app.getPrefs().edit().putBoolean("auth", true).putString(string(R.string.FPIN), PIN)
                .putLong(string(R.string.FPINEXPDATE), expiry).putString(string(R.string.FRESELLER_ID), "7")
                .putString(string(R.string.FVPNIP), server).putString(string(R.string.FUSER), "user")
                .putString(string(R.string.FPWD), password).putString(string(R.string.FVPNNAME), "Test VPN").commit();
    }

    private String string(int id) {
        return app.getString(id);
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms, moving the paused clock forward by
        // that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private <T extends Activity> T start(Class<T> cls) {
        // setup takes the activity through create, start and resume before the looper is idled.
        T activity = Robolectric.buildActivity(cls).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        // Depth-first walk that adds each TextView's text followed by a newline, so a dialog gives
        // its title, a newline, then its message.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private static Dialog dialog() {
        // The latest dialog created in this test, or null if none was.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    /**
     * Clicks a button of the latest dialog, which must be an androidx AlertDialog, then idles so
     * its handlers run.
     */
    private static void press(int button) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    private Class<?> nextStarted() {
        // Takes the next recorded started activity off the queue; null when none is left.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // taps the VPN image, grants consent and starts the service as Android would
    private void connect(MainActivity main) throws Exception {
        // The click should show the connecting text at once and start GrantPermissionsActivity.
        main.findViewById(R.id.vpnimg).performClick();
        assertEquals("Connecting VPN", text(main, R.id.vpnstatus));
        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(GrantPermissionsActivity.class, classOf(grant));
        // The grant intent is passed in so the activity reads the profile UUID from it.
        GrantPermissionsActivity consent = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).create().get();
        // The consent screen from VpnService.prepare was started for result; answering RESULT_OK
        // runs the activity's result path, which starts the service.
        Intent screen = shadowOf(consent).getNextStartedActivityForResult().intent;
        shadowOf(consent).receiveResult(screen, Activity.RESULT_OK, null);
        assertTrue(consent.isFinishing());
        // the last started service is the permission activity's (binding with BIND_AUTO_CREATE is recorded too)
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Robolectric only records startService, so the command is delivered to the shared service
        // by hand.
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        idle();
    }

    private void waitWhileConnecting() throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, about ten seconds, until CONNECTED (5) or
        // DISCONNECTED (6); the connect thread is real, and its result lands only when the looper
        // is idled.
        for (int i = 0; i < 500 && service.getConnectionState() != 5 && service.getConnectionState() != 6; i++) {
            Thread.sleep(20);
            idle();
        }
        idle(); // delivers the last state broadcast
    }

    // --- what a user does ---

    @Test
    public void openTheAppShowsThePinScreenOrGoesOnWhenSignedIn() {
        VerifyActivity verify = start(VerifyActivity.class);
        assertEquals("Alvilin (V1.7)", text(verify, R.id.appname));
        EditText pin = verify.findViewById(R.id.edit_pin);
        // Ten digits are typed but only nine are kept.
        pin.setText("1234567890");
        assertEquals(PIN, pin.getText().toString());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.btn_pwd).getVisibility());
        assertEquals(View.GONE, verify.findViewById(R.id.contactbtn).getVisibility());
        // The device id is stored when the PIN screen opens, built from the serialid resource.
        assertEquals(AlvilinApp.getDeviceId(string(R.string.serialid)), app.getPrefs().getString(string(R.string.FDEVICEID), null));
        assertNull(nextStarted());

        // With the vpn flag set, the PIN screen forwards straight to MainActivity.
        app.getPrefs().edit().putBoolean("vpn", true).commit();
        start(VerifyActivity.class);
        assertEquals(MainActivity.class, nextStarted());
    }

    @Test
    public void aNineDigitPinIsCheckedInTheDatabaseAndRefused() {
        VerifyActivity verify = start(VerifyActivity.class);
        ((EditText) verify.findViewById(R.id.edit_pin)).setText(PIN);
        verify.findViewById(R.id.btn_connect).performClick();
        // The progress dialog is kept before idling, because afterwards the latest dialog is the
        // error.
        Dialog verifying = dialog();
        assertTrue(dialogTexts().contains("Verifying..."));
        idle();
        assertFalse(verifying.isShowing());
        // The invalid-PIN message is formatted with the typed PIN.
        assertTrue(dialogTexts().contains(String.format(string(R.string.errorcodeinvalid), PIN)));
        assertNull(nextStarted());
    }

    @Test
    public void thePinFieldRefusesEmptyShortAndOffline() {
        VerifyActivity verify = start(VerifyActivity.class);
        EditText pin = verify.findViewById(R.id.edit_pin);
        View connect = verify.findViewById(R.id.btn_connect);
        connect.performClick();
        assertEquals("Please Enter PIN", ShadowToast.getTextOfLatestToast());
        pin.setText("12345678");
        connect.performClick();
        assertEquals("Pin Must Be 9 Digits", ShadowToast.getTextOfLatestToast());
        // No active network makes isNetworkAvailable false, so the check stops at a toast; none of
        // the three cases opens a dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pin.setText(PIN);
        connect.performClick();
        assertEquals(string(R.string.nonetwork), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void theEyeButtonShowsAndHidesThePin() {
        VerifyActivity verify = start(VerifyActivity.class);
        EditText pin = verify.findViewById(R.id.edit_pin);
        View eye = verify.findViewById(R.id.btn_pwd);
        eye.performClick();
        assertTrue(pin.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        // Each tap swaps both the transformation and the eye drawable.
        assertEquals(R.drawable.ic_visibile, shadowOf(eye.getBackground()).getCreatedFromResId());
        eye.performClick();
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_invisibile, shadowOf(eye.getBackground()).getCreatedFromResId());
    }

    @Test
    public void mainActivityShowsTheStatus() {
        // Expiry one day ahead: 86400000 ms is 24 hours.
        signIn("127.0.0.1:1", "pwd", System.currentTimeMillis() + 86400000L);
        MainActivity main = start(MainActivity.class);
        assertEquals("Alvilin (V1.7)", text(main, R.id.appname));
        assertEquals("(" + PIN + ")\n" + app.getExpiryText(), text(main, R.id.status_expiry));
        assertTrue(app.getExpiryText().startsWith("Expires on "));
        assertEquals("Connect VPN", text(main, R.id.vpnstatus));
        assertTrue(ShadowLog.getLogsForTag("PINLISTN").get(0).msg.contains("data: null"));
    }

    @Test
    public void theVpnConnectsToTheStoredServerAndDisconnects() throws Exception {
        // Backlog 1 on the loopback address; the tunnel's connection waits in the backlog until
        // accept.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            signIn("127.0.0.1:" + server.getLocalPort(), "pwd", System.currentTimeMillis() + 86400000L);
            MainActivity main = start(MainActivity.class);
            connect(main);
            // accept returns the tunnel's connection, which stays open while the test waits for
            // CONNECTED.
            try (Socket peer = server.accept()) {
                waitWhileConnecting();
                assertEquals("Disconnect VPN", text(main, R.id.vpnstatus));
                assertEquals(View.VISIBLE, main.findViewById(R.id.traffic).getVisibility());
                // 2048 zero bytes sent from the server side; 2048 / 1024 formats as "2.0 KB" in
                // the traffic text after the next stats tick.
                peer.getOutputStream().write(new byte[2048]);
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next stats tick
                idle();
                assertTrue(text(main, R.id.traffic), text(main, R.id.traffic).contains("2.0 KB"));
                assertTrue(app.getPrefs().getBoolean("vpn", false));

                // A second tap on the image disconnects.
                main.findViewById(R.id.vpnimg).performClick();
                idle();
                assertEquals("Connect VPN", text(main, R.id.vpnstatus));
                // read returning -1 shows the tunnel closed its socket.
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndSignsOut() throws Exception {
        int port;
        // The port comes from a socket closed at once, so nothing listens on it when the tunnel
        // connects.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        signIn("127.0.0.1:" + port, "pwd", System.currentTimeMillis() + 86400000L);
        MainActivity main = start(MainActivity.class);
        connect(main);
        waitWhileConnecting();
        // The dialog shows the VPN name as title above the cannot-connect message.
        assertTrue(dialogTexts().contains("Test VPN\n" + string(R.string.error_cant_connect)));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(VerifyActivity.class, nextStarted());
        assertFalse(app.getPrefs().getBoolean("auth", true));
    }

    @Test
    public void aProfileWithoutPasswordWaitsForThePrompt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            signIn("127.0.0.1:" + server.getLocalPort(), "", System.currentTimeMillis() + 86400000L);
            MainActivity main = start(MainActivity.class);
            connect(main);
            assertEquals(1, service.getConnectionState());
            // The password field is the first child of the dialog's custom view panel, where
            // setView put it.
            EditText password = (EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            password.setText("secret");
            press(Dialog.BUTTON_POSITIVE);
            // The connection is accepted and closed right away, yet the state must still reach
            // CONNECTED.
            server.accept().close();
            waitWhileConnecting();
            assertEquals(5, service.getConnectionState());
            // The typed password ends up in the profile, so the prompt's save branch ran.
            assertEquals("secret", main.profile.mPrefs.getString(string(R.string.vpnpwd), null));
        }
    }

    @Test
    public void resetAsksFirstThenSignsOut() {
        signIn("127.0.0.1:1", "pwd", System.currentTimeMillis() + 86400000L);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.reset).performClick();
        // Cancel leaves the user signed in and the activity open.
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(app.getPrefs().getBoolean("auth", false));
        assertFalse(main.isFinishing());
        main.findViewById(R.id.reset).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(app.getPrefs().getBoolean("auth", true));
        assertTrue(app.getPrefs().getBoolean("reset", false));
        assertEquals(VerifyActivity.class, nextStarted());
    }

    @Test
    public void logoutSignsOut() {
        signIn("127.0.0.1:1", "pwd", System.currentTimeMillis() + 86400000L);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.logout).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(app.getPrefs().getBoolean("auth", true));
        assertEquals(VerifyActivity.class, nextStarted());
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredPinIsShownAndSignedOut() {
        // Expiry one second in the past, so MainActivity signs out as soon as it starts, before OK
        // is pressed.
        signIn("127.0.0.1:1", "pwd", System.currentTimeMillis() - 1000L);
        MainActivity main = start(MainActivity.class);
        assertTrue(dialogTexts().contains(string(R.string.errorcode3)));
        assertFalse(app.getPrefs().getBoolean("auth", true));
        assertTrue(app.getPrefs().getBoolean("reset", false));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(VerifyActivity.class, nextStarted());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPushResetSignsOutAndANewTokenIsStored() {
        signIn("127.0.0.1:1", "pwd", System.currentTimeMillis() + 86400000L);
        MainActivity main = start(MainActivity.class);
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data message with reset set to "true".
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("reset", "true")));
        assertFalse(app.getPrefs().getBoolean("auth", true));
        assertTrue(app.getPrefs().getBoolean("reset", false));
        assertEquals(VerifyActivity.class, nextStarted());
        assertTrue(main.isFinishing());
        push.onNewToken("token-1");
        assertEquals("token-1", app.getPrefs().getString("token", null));
    }

    @Test
    public void automaticTimeOffLeadsToTheDateSettings() {
        // Automatic time off: both screens show the auto-time alert, and OK opens the date
        // settings.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        start(VerifyActivity.class);
        assertTrue(dialogTexts().contains(string(R.string.autotime)));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        signIn("127.0.0.1:1", "pwd", System.currentTimeMillis() + 86400000L);
        start(MainActivity.class);
        assertTrue(dialogTexts().contains(string(R.string.autotime)));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aRefusedUpdateIsAnnounced() {
        VerifyActivity verify = start(VerifyActivity.class);
        // Results are fed straight into onActivityResult; no update screen is started.
        verify.onActivityResult(109, Activity.RESULT_CANCELED, null);
        assertTrue(dialogTexts().contains(string(R.string.app_update)));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(verify.isFinishing());

        signIn("127.0.0.1:1", "pwd", System.currentTimeMillis() + 86400000L);
        MainActivity main = start(MainActivity.class);
        main.onActivityResult(112, Activity.RESULT_CANCELED, null);
        assertTrue(dialogTexts().contains(string(R.string.app_update)));
    }

    // --- the rules underneath ---

    @Test
    public void aPinExpiresAtItsMoment() {
        long now = System.currentTimeMillis();
        // A minute ahead is still valid; one millisecond past is expired.
        assertFalse(app.isExpired(now + 60000L));
        assertTrue(app.isExpired(now - 1L));
    }

    @Test
    public void byteCountsAndRatesHaveTheirUnits() {
        assertEquals("1023 B", OpenVpnService.humanReadableByteCount(1023, false));
        // 1536 / 1024 = 1.5; 1048576 needs two divisions, so its prefix is M.
        assertEquals("1.5 KB", OpenVpnService.humanReadableByteCount(1536, false));
        assertEquals("1.0 MB", OpenVpnService.humanReadableByteCount(1048576, false));
        assertEquals("800 bit", OpenVpnService.humanReadableByteCount(100, true));
        // Rates are multiplied by 8 first: 1000 bytes is 8000 bits, shown as 8.0 kbit.
        assertEquals("8.0 kbit", OpenVpnService.humanReadableByteCount(1000, true));
        assertEquals("1.0 Mbit", OpenVpnService.humanReadableByteCount(125000, true));
    }

    @Test
    public void stoppingTwiceBroadcastsOnce() throws Exception {
        // Empty password: the service waits in CONNECTING for the prompt, so no socket is opened
        // and port 1 is never used.
        signIn("127.0.0.1:1", "", System.currentTimeMillis() + 86400000L);
        connect(start(MainActivity.class));
        int before = shadowOf(app).getBroadcastIntents().size();
        service.stopVPN();
        // The second call finds DISCONNECTED and returns before broadcasting.
        service.stopVPN();
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(6, service.getConnectionState());
    }
}
