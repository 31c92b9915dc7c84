/*
 * Application object holding the app-wide state and helpers the activities share: one private
 * preferences file opened at start, the current MainActivity, connectivity and Firestore access, a
 * device id, PIN expiry dates and alert dialogs. onCreate must run before anything else here,
 * because it opens the preferences and hands the application context to ProfileManager, which
 * needs it to create profiles. The expiry helpers start from Calendar.getInstance(), so dates
 * follow the device clock and time zone. The alert helpers share one builder and differ only in
 * what pressing OK does afterwards.
 */
package app.alvilin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.openconnect.R;
import app.openconnect.core.ProfileManager;

import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class AlvilinApp extends Application {

    /**
     * The app's one private preferences file, read under both names
     */
    public SharedPreferences prefs, preferences;
    /**
     * Set through setMainActivity and returned as is; nothing in this class clears it.
     */
    public MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields point to the same object, so a write through either is seen through the
        // other.
        prefs = preferences = getSharedPreferences("alvilin", Context.MODE_PRIVATE);
        // ProfileManager keeps this context to open each profile's preferences file, so profiles
        // cannot be created before this call.
        ProfileManager.init(this);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String getResString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public FirebaseFirestore getFirestore() {
        return FirebaseFirestore.getInstance();
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // The id this device binds a PIN to: the same on every call on one device
    public static String getDeviceId(String serialid) {
        String device = Build.BRAND + Build.MANUFACTURER + Build.MODEL + Build.DEVICE + Build.PRODUCT + Build.HARDWARE + Build.BOARD;
        // nameUUIDFromBytes gives a name-based (version 3, MD5) UUID, so the same build fields and
        // serial give the same id on each call; the bytes come from the platform default charset.
        return UUID.nameUUIDFromBytes((device + serialid).getBytes()).toString();
    }

    public Calendar getCurrentTime() {
        return Calendar.getInstance();
    }

    public Calendar getDefaultExpiry() {
        Calendar calendar = getCurrentTime();
        // Adds calendar days, so month lengths are handled: 15 January plus 30 days is 14
        // February.
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        return calendar;
    }

    // a PIN tagged with DTAG is a one day trial
    public Calendar getTaggedExpiry() {
        Calendar calendar = getCurrentTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    public boolean isExpired(long expiryMillis) {
        // An expiry equal to the current millisecond already counts as expired.
        return expiryMillis <= getCurrentTime().getTimeInMillis();
    }

    public String getExpiryText() {
        // A missing date reads as 0, the epoch, which is then shown as that moment in the device
        // time zone.
        long expiry = prefs.getLong(getResString(this, R.string.FPINEXPDATE), 0L);
        // Locale.US keeps the month abbreviation in English whatever the device language.
        return "Expires on " + new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(expiry);
    }

    public void showMessage(Activity activity, String message) {
        alert(activity, message, null).create().show(); // OK only closes it
    }

    // the PIN has expired: OK leaves the activity for VerifyActivity
    public void showErrorMessage(Activity activity, String message) {
        // VerifyActivity is started and the current activity then finishes, so back does not
        // return to it.
        showAlert(activity, message, new Intent(activity, VerifyActivity.class));
    }

    public void showAutoTimeAlert(Activity activity, String message) {
        // Opens the system date and time settings; the activity finishes right after.
        showAlert(activity, message, new Intent(Settings.ACTION_DATE_SETTINGS));
    }

    // a required update was refused
    public void showUpdateAlert(Activity activity, String message) {
        // There is no next intent, so OK only finishes the activity.
        showAlert(activity, message, null);
    }

    public void showUpdateMessage(Activity activity, String message) {
        showUpdateAlert(activity, message);
    }

    // a not cancelable alert whose OK starts the given intent, if any, and finishes the activity
    private void showAlert(final Activity activity, String message, final Intent next) {
        // setCancelable(false) stops back and outside taps from closing it, so OK is the only way
        // out.
        alert(activity, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (next != null)
                    activity.startActivity(next);
                activity.finish();
            }
        }).setCancelable(false).create().show();
    }

    private AlertDialog.Builder alert(Activity activity, String message, DialogInterface.OnClickListener ok) {
        // Every alert gets the app name as title and one positive button labelled Ok; a null
        // listener just closes the dialog.
        return new AlertDialog.Builder(activity).setTitle(getResString(activity, R.string.app_name))
                .setMessage(message).setPositiveButton("Ok", ok);
    }
}
