/*
 * Runs the VPN home screen: it starts and stops a VPN connection built from a server, user and
 * password kept in shared preferences, mirrors the service's state and traffic counters into the
 * views, and watches the user's PIN document in Firestore. The snapshot listener registered in
 * onCreate copies activation and expiry times into preferences and sends the user to
 * VerifyActivity when the document's device id is absent or differs, or its status is 3. onStart
 * binds a VPNConnector whose onUpdate drives updateConnectionState, registers the error receiver,
 * and checks automatic time and PIN expiry; onStop undoes the binding and receiver. Reset, logout
 * and connect-error paths clear the shared "auth" and "vpn" flags, reset also sets "reset", and
 * each then finishes into VerifyActivity.
 */
package app.alvilin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import app.openconnect.R;
import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
   public AppCompatImageView vpnImage,spinnerImage;
   public TextView statusExpiryText,vpnStatusText,appNameText,trafficText;
   public AppCompatButton resetButton, logoutButton;
    public VpnProfile profile;
    public AlvilinApp alvilinApp;
    public AdView adView;
    /**
     * Created anew in each onStart and unbound in onStop, so it is null until the first onStart;
     * callers check for null before using its service.
     */
    public VPNConnector vpnConnector;
    // 6 = disconnected
    public int connectionState = OpenVpnService.DISCONNECTED;
    /**
     * Registered in onStart and unregistered in onStop, so a connect error broadcast while the
     * activity is stopped is not shown.
     */
    public BroadcastReceiver vpnErrorReceiver;
    /**
     * Kept so onDestroy can remove the PIN listener; the listener therefore stays live across
     * onStop and can fire while the activity is stopped.
     */
    public ListenerRegistration pinListenerRegistration;
    //for app update
    public AppUpdateManager appUpdateManager;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 112 is the request code passed to startUpdateFlowForResult below; any other result for
        // it, such as the user declining the immediate update, shows the update message. Other
        // request codes (101 for VPN permission, 0 for date settings) fall through untouched.
        if (requestCode == 112 && resultCode != RESULT_OK) {
            alvilinApp.showUpdateMessage(this,
                    alvilinApp.getResString(this, R.string.app_update));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        alvilinApp = (AlvilinApp) getApplication();
        vpnImage = findViewById(R.id.vpnimg);
        spinnerImage = findViewById(R.id.spinner);
        statusExpiryText = findViewById(R.id.status_expiry);
        vpnStatusText = findViewById(R.id.vpnstatus);
        appNameText = findViewById(R.id.appname);
        adView = findViewById(R.id.adview);
        trafficText = findViewById(R.id.traffic);
        appNameText.setText(getResources().getString(R.string.app_name) + " (V1.7)");
        statusExpiryText.setText(buildStatusText());
        resetButton = findViewById(R.id.reset);
        logoutButton = findViewById(R.id.logout);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetDialog();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });
        vpnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the image toggles: only a bound connector in CONNECTED state is stopped;
                // every other case, including before onStart, starts a fresh connection. While
                // connecting, the image is hidden, so taps are not expected then.
                if (vpnConnector != null && connectionState == OpenVpnService.CONNECTED) {
                    vpnConnector.service.stopVPN();
                    return;
                } else
                    startVpnConnection();
            }
        });

        //vpn error for sequencing
        vpnErrorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter in onStart uses the same resource string, so this compares the
                // incoming action against it case-insensitively before showing the error dialog.
                if (action.equalsIgnoreCase(alvilinApp.getResString(MainActivity.this, R.string.VPNERRORACTION))) {
                    showConnectError();
                }
            }
        };
        // Watches the PIN document whose id is the PIN saved under FPIN; every change to that
        // document re-runs the checks below.
        pinListenerRegistration = alvilinApp.getFirestore().collection(alvilinApp.getResString(this, R.string.pin_collection))
                .document(alvilinApp.getPrefs().getString(alvilinApp.getResString(this, R.string.FPIN),""))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {

                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.v("FIRESTOREEX","Listen failed.", e);
                        } else if ( snapshot != null && snapshot.exists()) {
                            Map<String, Object> data = snapshot.getData();
                            // The document's device id must be present and match the stored one,
                            // ignoring case; a missing or different id goes straight to
                            // resetAndGoToVerify in the else branch.
                            if(data.get(alvilinApp.getResString(MainActivity.this, R.string.FDEVICEID))!=null && (alvilinApp.getPrefs().getString(alvilinApp.getResString(MainActivity.this, R.string.FDEVICEID),null)
                                    .equalsIgnoreCase(data.get(alvilinApp.getResString(MainActivity.this, R.string.FDEVICEID)).toString()))){
                                // Compared through toString, so both a stored number 3 (as
                                // checkPinExpiry writes it) and a string "3" match. There is no
                                // return after it, so the dates below are still saved and the
                                // expiry check still runs.
                                if(data.get(alvilinApp.getResString(MainActivity.this, R.string.FSTATUS)).toString().equalsIgnoreCase("3")){
                                    resetAndGoToVerify();
                                }
                                SharedPreferences.Editor editor = alvilinApp.getPrefs().edit();
                                // Firestore Timestamps are turned into epoch milliseconds by
                                // multiplying the seconds by 1000 and dropping nanoseconds; for
                                // example 90 seconds becomes 90000.
                                editor.putLong(alvilinApp.getResString(MainActivity.this, R.string.FPINACTDATE),
                                        ((Timestamp)data.get(alvilinApp.getResString(MainActivity.this, R.string.FPINACTDATE))).getSeconds()*1000);
                                editor.putLong(alvilinApp.getResString(MainActivity.this, R.string.FPINEXPDATE),
                                        ((Timestamp)data.get(alvilinApp.getResString(MainActivity.this, R.string.FPINEXPDATE))).getSeconds()*1000);
                                editor.commit();
                                statusExpiryText.setText(buildStatusText());
                                //status expiry check
                                checkPinExpiry();
                            }else
                            {
                                resetAndGoToVerify();
                            }
                        } else {
                            Log.v("PINLISTN"," data: null");
                        }
                    }
                });
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //check for app update
        appUpdateManager=AppUpdateManagerFactory.create(this);
        // Asks Play for update info asynchronously; only UPDATE_AVAILABLE starts the immediate
        // flow, whose result returns to onActivityResult with code 112. Other states, and a failed
        // task, do nothing.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener( new OnSuccessListener<AppUpdateInfo>() {

            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        ) {
                    try {
                        // immediate update
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, 112);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops Firestore from calling back into this destroyed activity.
        pinListenerRegistration.remove();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Lets MyFirebaseMessagingService reach this activity while it is started; cleared again
        // in onStop.
        alvilinApp.setMainActivity(this);
        Log.v("onStart","called");
        // A pending "reset" flag, set by a reset, expiry or push message, sends the user to
        // verification 2000 ms after each start.
        if(alvilinApp.getPrefs().getBoolean("reset", false)){
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    resetAndGoToVerify();
                }
            }, 2000);
        }
        registerReceiver(vpnErrorReceiver, new IntentFilter(alvilinApp.getResString(this, R.string.VPNERRORACTION)));
        //init vpn
        vpnConnector = new VPNConnector(this,true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                oldStats = newStats;
                newStats = service.getStats();
                deltaStats.rxBytes = newStats.rxBytes - oldStats.rxBytes;
                deltaStats.rxPkts = newStats.rxPkts - oldStats.rxPkts;
                deltaStats.txBytes = newStats.txBytes - oldStats.txBytes;
                deltaStats.txPkts = newStats.txPkts - oldStats.txPkts;
                service.startActiveDialog(MainActivity.this);
                updateConnectionState(service);


            }
        };
        int autoTime ;
        // Automatic time lives in Settings.Global from API 17 onward and in Settings.System
        // before; a missing setting reads as 0 and is treated as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            autoTime =  android.provider.Settings.Global.getInt(getContentResolver(),
                    "auto_time", 0);
        else
            autoTime =  android.provider.Settings.System.getInt(getContentResolver(),
                    "auto_time", 0);
        // When automatic time is off, a non-cancelable dialog stops a connected VPN, opens the
        // date settings and finishes, so the screen cannot be used until the setting is on; the
        // check repeats on every start.
        if (autoTime!= 1 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getResources().getString(R.string.autotime));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    if (vpnConnector != null && connectionState == OpenVpnService.CONNECTED) {
                        vpnConnector.service.stopVPN();
                    }
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
                    finish();
                }
            });

            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        // Expiry is checked on every start as well as after each PIN snapshot.
        checkPinExpiry();

    }

    @Override
    public void onStop() {
        super.onStop();
        alvilinApp.setMainActivity(null);
        Log.v("onStop","called");
        // Both must match the registrations done in onStart; unregistering a receiver that was
        // never registered throws, so onStart and onStop must stay paired.
        unregisterReceiver(vpnErrorReceiver);
        vpnConnector.unbind();
    }

    public final void updateConnectionState(OpenVpnService service) {
        // Stores the state in the field that the click handler, dialogs and expiry check consult
        // before calling stopVPN. CONNECTED and DISCONNECTED get their own branches; any other
        // state is shown as connecting.
        connectionState = service.getConnectionState();
        switch (connectionState){
            case OpenVpnService.CONNECTED:
                Log.v("Vpn:","Connected");
                vpnStatusText.setText("Disconnect VPN");
                hideSpinner();
                if(vpnImage.getVisibility()==View.GONE){
                    vpnImage.setVisibility(View.VISIBLE);
                }
                vpnImage.setImageResource(R.drawable.ic_connected);
                if(trafficText.getVisibility()==View.GONE){
                    trafficText.setVisibility(View.VISIBLE);
                }
                // Shows running totals from newStats next to the change since the previous update
                // from deltaStats, for both received and sent bytes.
                trafficText.setText(getString(R.string.statusline_bytecount,
                        OpenVpnService.humanReadableByteCount(vpnConnector.newStats.rxBytes, false),
                        OpenVpnService.humanReadableByteCount(vpnConnector.deltaStats.rxBytes, true),
                        OpenVpnService.humanReadableByteCount(vpnConnector.newStats.txBytes, false),
                        OpenVpnService.humanReadableByteCount(vpnConnector.deltaStats.txBytes, true)));
                SharedPreferences.Editor editor = alvilinApp.getPrefs().edit();
                // The "vpn" preference records that a connection is up; every disconnect, reset
                // and logout path writes it back to false.
                editor.putBoolean("vpn", true);
                editor.commit();
                break;
            case OpenVpnService.DISCONNECTED:
                Log.v("Vpn:","DisConnected");
                // Only the stopVPN call is guarded; the preference write below runs in every case.
                if (vpnConnector != null )
                    vpnConnector.service.stopVPN();
                    editor = alvilinApp.getPrefs().edit();
                    editor.putBoolean("vpn", false);
                    editor.commit();
                vpnStatusText.setText("Connect VPN");
                  hideSpinner();
                if(trafficText.getVisibility()==View.VISIBLE){
                    trafficText.setVisibility(View.GONE);
                }

                // Set visible unconditionally because the connecting states hide it.
                vpnImage.setVisibility(View.VISIBLE);
                vpnImage.setImageResource(R.drawable.ic_connect);

                break;
            // Any state other than connected or disconnected hides the image; the spinner is
            // started separately by showConnectingState.
            default:
                    Log.v("Vpn:","Connecting");
                vpnStatusText.setText("Connecting");
                if(vpnImage.getVisibility()==View.VISIBLE){
                    vpnImage.setVisibility(View.GONE);
                }
                break;
        }

    }

    /**
     * Hands the profile's UUID to GrantPermissionsActivity under a package-prefixed extra key so
     * it can look the profile up and obtain VPN permission.
     */
    public final void startVpnPermissionRequest(VpnProfile profile) {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivityForResult(intent, 101);
    }



    /**
     * Produces the PIN in parentheses on the first line and the app's expiry text on the second.
     */
    public String buildStatusText(){
        return new StringBuilder("(").append(alvilinApp.getPrefs().getString(alvilinApp.getResString(this, R.string.FPIN),"")).append(")").append("\n")
                .append(alvilinApp.getExpiryText()).toString();
    }

    public final void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm!!");
        builder.setMessage("Are you sure want to Reset & disconnect Vpn!!");
        builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (vpnConnector != null && connectionState == OpenVpnService.CONNECTED) {
                    vpnConnector.service.stopVPN();

                }
                // Same steps as resetAndGoToVerify: the "reset" flag also makes later starts
                // redirect to verification.
                SharedPreferences.Editor editor = alvilinApp.prefs.edit();
                editor.putBoolean("auth", false);
                editor.putBoolean("reset", true);
                editor.putBoolean("vpn", false);
                editor.commit();
                Intent intent = new Intent(MainActivity.this,VerifyActivity.class);
                startActivity(intent);
                finish();

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // AlertDialog creates its buttons only on show, so the colors can only be set after
        // dialog.show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#000000"));
    }

    public final void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm!!");
        builder.setMessage("Are you sure want to Logout & disconnect Vpn!!");
        builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Calls stopVPN without the null and connection-state checks used elsewhere;
                // unlike reset, logout leaves the "reset" flag alone.
                vpnConnector.service.stopVPN();
                SharedPreferences.Editor editor = alvilinApp.prefs.edit();
                editor.putBoolean("vpn", false);
                editor.putBoolean("auth", false);
                editor.commit();
                Intent intent = new Intent(MainActivity.this,VerifyActivity.class);
                startActivity(intent);
                finish();

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#000000"));
    }



    public void showConnectError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is titled with the saved VPN name; confirming it clears "vpn" and "auth" and
        // returns to verification, leaving "reset" alone.
        builder.setTitle(alvilinApp.getPrefs().getString(alvilinApp.getResString(this, R.string.FVPNNAME),""));
        builder.setMessage(getString(R.string.error_cant_connect));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (vpnConnector != null)
                    vpnConnector.service.stopVPN();
                SharedPreferences.Editor editor = alvilinApp.prefs.edit();
                editor.putBoolean("vpn", false);
                editor.putBoolean("auth", false);
                editor.commit();
                Intent intent = new Intent(MainActivity.this,VerifyActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showConnectingState(){
        vpnStatusText.setText("Connecting VPN");
        vpnImage.setVisibility(View.GONE);
        spinnerImage.setVisibility(View.VISIBLE);
        spinnerImage.setImageResource(R.drawable.ic_indicator);
        // The runnable rotates the spinner 360 degrees over 1200 ms at constant speed and passes
        // itself as the end action, so each turn starts the next. hideSpinner's cancel breaks the
        // loop because ViewPropertyAnimator skips end actions on cancel.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                spinnerImage.animate().rotationBy(360).withEndAction(this).setDuration(1200)
                        .setInterpolator(new LinearInterpolator()).start();
            }
        };
        r.run();

    }

    public void  saveProfileAndConnect(String ip,String user,String pwd,String profName){
        // Remove all profiles
        ProfileManager.getAllProfiles().clear();
        profile = ProfileManager.create(ip,profName);

        // Credentials go into the profile's own preferences, with password saving and certificate
        // acceptance set to "true", before permission is requested.
        SharedPreferences.Editor prefs = profile.mPrefs.edit();
        //set user id,password
        prefs.putString(getResources().getString(R.string.vpnuserid),user);
        prefs.putString(getResources().getString(R.string.vpnpwd),pwd);
        prefs.putString(getResources().getString(R.string.savepass),"true");
        prefs.putString(getResources().getString(R.string.acceptcert),"true");
        prefs.commit();
        startVpnPermissionRequest(profile);

    }
    public  void startVpnConnection(){
        // Without a network, only a message is shown and no profile is created. Otherwise the
        // spinner starts and the connection uses the server, user, password and name saved under
        // the F-prefixed keys.
        if(alvilinApp.isNetworkAvailable(MainActivity.this)){
            showConnectingState();
            saveProfileAndConnect(alvilinApp.getPrefs().getString(alvilinApp.getResString(this, R.string.FVPNIP),""),
                    alvilinApp.getPrefs().getString(alvilinApp.getResString(this, R.string.FUSER),""),
                    alvilinApp.getPrefs().getString(alvilinApp.getResString(this, R.string.FPWD),""),
                    alvilinApp.getPrefs().getString(alvilinApp.getResString(this, R.string.FVPNNAME),""));
        }else
            alvilinApp.showMessage(MainActivity.this,getResources().getString(R.string.nonetwork));
    }

    public void hideSpinner(){
        // Cancelling the animator also ends the self-repeating rotation started in
        // showConnectingState.
        spinnerImage.clearAnimation();
        spinnerImage.animate().cancel();
        spinnerImage.setVisibility(View.GONE);
    }
    /**
     * Shared exit used by the PIN listener, the delayed check in onStart and
     * MyFirebaseMessagingService. It stops a connected VPN, sets "reset" so later starts redirect
     * again, and finishes into VerifyActivity.
     */
    public void resetAndGoToVerify(){
        if (vpnConnector != null && connectionState == OpenVpnService.CONNECTED) {
            vpnConnector.service.stopVPN();
        }
        SharedPreferences.Editor editor = alvilinApp.prefs.edit();
        editor.putBoolean("auth", false);
        editor.putBoolean("reset", true);
        editor.putBoolean("vpn", false);
        editor.commit();
        Intent intent = new Intent(MainActivity.this,VerifyActivity.class);
        startActivity(intent);
        finish();
    }


  public void checkPinExpiry(){
      // The expiry in milliseconds defaults to 0 when never stored; isExpired decides from that
      // value.
      if( alvilinApp .isExpired(alvilinApp.getPrefs().getLong(alvilinApp.getResString(MainActivity.this, R.string.FPINEXPDATE),0L))){
          if (vpnConnector != null && connectionState == OpenVpnService.CONNECTED) {
              vpnConnector.service.stopVPN();
          }
          alvilinApp .showErrorMessage(MainActivity.this,
                  alvilinApp.getResString(this, R.string.errorcode3));
          // Writing status 3 to the PIN document makes the snapshot listener's status check call
          // resetAndGoToVerify, which is how this method leads the user out.
          Map<String, Object> user = new HashMap<>();
          user.put(alvilinApp.getResString(this, R.string.FSTATUS), 3);
          alvilinApp.getFirestore().collection(alvilinApp.getResString(this, R.string.pin_collection))
                  .document(alvilinApp.getPrefs().getString(alvilinApp.getResString(this, R.string.FPIN), ""))
                  .update(user);
          // A stored reseller id that isn't a decimal number makes parseLong throw
          // NumberFormatException; when none is stored it parses as 0.
          long resellerId = Long.parseLong(alvilinApp.getPrefs().getString(alvilinApp.getResString(this, R.string.FRESELLER_ID), "0"));
          // For any reseller id other than 1000, the reseller's counters are updated.
          if (resellerId != 1000) {
              alvilinApp.getFirestore().collection(alvilinApp.getResString(this, R.string.FRESELLERUSER))
                      .whereEqualTo(alvilinApp.getResString(this, R.string.FRESELLER_ID),resellerId)
                      .get()
                      .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                          @Override
                          public void onComplete(Task<QuerySnapshot> task) {
                              // Only the first matching reseller document is used; its
                              // RESELLER_PIN field names the document to update. In-use drops by
                              // one and expired rises by one, for example 5 and 2 become 4 and 3.
                              if (task.isSuccessful() && !task.getResult().isEmpty()) {
                                  Map<String, Object> resellerData = (task.getResult().getDocuments().get(0)).getData();
                                  String resellerDocId = resellerData.get(alvilinApp.getResString(MainActivity.this, R.string.RESELLER_PIN)).toString();
                                  // Firestore returns whole numbers as Long, so the cast unboxes
                                  // them.
                                  long inuseCount = (long) (resellerData.get(alvilinApp.getResString(MainActivity.this, R.string.FINUSE_COUNTS))) - 1;
                                  long expiredCount = (long) resellerData.get(alvilinApp.getResString(MainActivity.this, R.string.FEXPIRED_COUNTS)) + 1;
                                  Map<String, Object> resellerInUseMap = new HashMap<>();
                                  resellerInUseMap.put(alvilinApp.getResString(MainActivity.this, R.string.FINUSE_COUNTS), inuseCount);
                                  resellerInUseMap.put(alvilinApp.getResString(MainActivity.this, R.string.FEXPIRED_COUNTS), expiredCount);
                                  alvilinApp
                                          .getFirestore()
                                          .collection(alvilinApp.getResString(MainActivity.this, R.string.FRESELLERUSER))
                                          .document(resellerDocId)
                                          .update(resellerInUseMap);
                              }
                          }
                      });
          }
          //clear attribs
          SharedPreferences.Editor editor = alvilinApp.prefs.edit();
          // Clears the local flags; navigation is left to the listener's status check.
          editor.putBoolean("auth", false);
          editor.putBoolean("reset", true);
          editor.putBoolean("vpn", false);
          editor.commit();

     }
  }
}
