package app.alvilin;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;

import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class VerifyActivity extends AppCompatActivity {

    /**
     * Define Varibles
     */
    public AlvilinApp app;
    public Button connectButton;
    public EditText pinField;
    /**
     * Used as both the maximum length of the input filter and the minimum length checked on
     * connect, so a pin must be exactly this many characters.
     */
    public int pinLength = 9;
    public AlertDialog progressDialog;
    public Button passwordToggleButton, contactButton;
    public Boolean passwordVisible = false;
    public TextView appNameView;

    public AppUpdateManager updateManager; //for app updates
    /**
     * Must match the check in onActivityResult.
     */
    public int updateRequestCode = 109;

    public AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        app = (AlvilinApp) getApplication();
        // When automatic time is off, only the alert is shown, and none of the views or listeners
        // below are set up. onStart repeats the check each time the activity starts.
        if (!isAutoTimeEnabled (this)) {
            app.showAutoTimeAlert(this, getResources().getString(R.string.autotime));
        } else {


            // Get Access of defined varibles from Xml Layout
            contactButton = findViewById(R.id.contactbtn);
            appNameView = findViewById(R.id.appname);
            // The version label is hard-coded here.
            appNameView.setText(getResources().getString(R.string.app_name)+" (V1.7)");

            connectButton = findViewById(R.id.btn_connect);
            pinField = findViewById(R.id.edit_pin); // EditText Field For stored Pin
            passwordToggleButton = findViewById(R.id.btn_pwd); // Button to Toggle Password
            adView = findViewById(R.id.adview);
            // defining pin Length Filter for Pin Text Edit {Label : pinField}
            InputFilter pinFilter = new InputFilter.LengthFilter(pinLength);
            pinField.setFilters(new InputFilter[]{pinFilter});
            // Setting onclick listner on Show Password Toggle Button Icon
            passwordToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (passwordVisible) {
                        pinField.setTransformationMethod(PasswordTransformationMethod.getInstance()); //making the '*' symbol instead of text inorder to hide the password
                        passwordToggleButton.setBackgroundResource(R.drawable.ic_invisibile);
                        passwordVisible = false;
                    } else {
                        pinField.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); //reversing the transformation
                        passwordToggleButton.setBackgroundResource(R.drawable.ic_visibile);
                        passwordVisible = true;
                    }
                    pinField.setSelection(pinField.getText().length()); //setting the cursor to last of the string for better usability experience.
                }
            });

            // The button is hidden here, but its listener stays attached.
            contactButton.setVisibility(View.GONE);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PackageManager packageManager = getPackageManager();
                    Intent i = new Intent(Intent.ACTION_VIEW);

                    try {
                        // URLEncoder.encode with a charset name declares a checked exception,
                        // which the catch below covers.
                        String url = "https://api.whatsapp.com/send?phone="
                                + "+15550100000" + "&text=" + URLEncoder.encode("hi", "UTF-8");
                        i.setPackage("com.whatsapp");
                        i.setData(Uri.parse(url));
                        // resolveActivity returns null when no installed activity in that package
                        // can handle the link, which happens when the app is missing.
                        if(i.resolveActivity(packageManager) != null) {
                            startActivity(i);
                        } else {
                           app.showMessage(VerifyActivity.this,"Plz Install Whatsapp!!");
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            //Setting on Click Listner for Connect Button {Label : Connect}
            connectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    /**
                     * that does some error checking with the input fields, if any error then display error message.
                     * If the user input is clean it would call #checkPin method.
                     */
                    if (pinField.getText().toString().isEmpty())
                        Toast.makeText(VerifyActivity.this, "Please Enter PIN", Toast.LENGTH_LONG).show();
                    else if (pinField.getText().toString().length() < pinLength) {
                        // The message hard-codes 9 and must change together with pinLength.
                        Toast.makeText(VerifyActivity.this, "Pin Must Be 9 Digits", Toast.LENGTH_LONG).show();
                    } else {
                        //Checking network availability
                        if (app.isNetworkAvailable(VerifyActivity.this)) {
                            // The dialog cannot be cancelled. Every branch below either dismisses
                            // it or leaves the activity after dismissing it.
                            showVerifyingDialog();

                            // Checking is Pin Exist Locally or not
                            if (app.getPrefs().getString(app.getResString(VerifyActivity.this,R.string.FPIN),null)!=null) {
                                //Matching Pin in Local Stored Preferences
                                if (pinField.getText().toString().equalsIgnoreCase(app.getPrefs().getString(app.getResString(VerifyActivity.this,R.string.FPIN),""))
                                        && !app.preferences.getBoolean("auth",false)
                                        && !app.preferences.getBoolean("reset",false)){
                                    dismissProgressDialog();
                                    /** Pin exists locally and is matched,
                                     * i.e moving to main activity directly from here and storing authentication to true locally.
                                     */
                                    app.getPrefs().edit().putBoolean("auth", true).commit();
                                    Intent intent = new Intent(VerifyActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // if not matched then use firestore for authentication
                                    checkPin(pinField.getText().toString());
                                }
                            } else {
                                /**
                                 * pin is not stored in local preferences and device has network,
                                 * so use firestore for authentication.
                                 */
                                checkPin(pinField.getText().toString());
                            }
                        } else {
                            Toast.makeText(VerifyActivity.this, getResources().getString(R.string.nonetwork), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            /**
             * As soon as the activity call, It would check if the Device ID is null or not
             *  if null it would set it to the id derived from the serialid resource
             */

            if (app.getPrefs().getString(app.getResString(this,R.string.FDEVICEID), null)==null) {
                SharedPreferences.Editor pref = app.getPrefs().edit(); //taking access to the local storage
                pref.putString(app.getResString(this,R.string.FDEVICEID), AlvilinApp.getDeviceId(app.getResString(VerifyActivity.this, R.string.serialid))); //setting device id to the local storage
                pref.commit(); // This would insert the edit into the local storage and return true on success else return false.
            }

            // If pin exists locally then configuring it to the Pin EditText Field
            pinField.setText(app.getPrefs().getString(app.getResString(VerifyActivity.this,R.string.FPIN),""));

            // Checking Already Authenticated or Has VPN or not
            if (!app.getPrefs().getBoolean("auth", false) && !app.getPrefs().getBoolean("vpn", false)) {

                updateManager = AppUpdateManagerFactory.create(this);
                updateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            try {
                                // The immediate update flow reports back through onActivityResult
                                // with updateRequestCode.
                                updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, VerifyActivity.this, updateRequestCode);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

            } else {
                Intent intent = new Intent(VerifyActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Shows a non-cancelable dialog holding a progress bar and a "Verifying..." text.
     */
    public void showVerifyingDialog() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(30, 30, 30, 30);
        linearLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(lParams);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(lParams);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvParams.gravity = Gravity.CENTER;
        TextView tvText = new TextView(this);
        tvText.setText("Verifying...");
        tvText.setTextColor(Color.parseColor("#000000"));
        tvText.setTextSize(20);
        tvText.setLayoutParams(tvParams);
        linearLayout.addView(progressBar);
        linearLayout.addView(tvText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back and outside taps do not close it. Only dismissProgressDialog() does.
        builder.setCancelable(false);
        builder.setView(linearLayout);
        // Each call replaces the stored reference, so dismissProgressDialog() closes only the
        // latest dialog.
        progressDialog = builder.create();
        progressDialog.show();
        // Attributes are changed after show(). WRAP_CONTENT sizes the window to the progress bar
        // and text.
        if (progressDialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(progressDialog.getWindow().getAttributes());
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            progressDialog.getWindow().setAttributes(layoutParams);
        }
    }

    // to check Is AutoTime enabled or not
    public static boolean isAutoTimeEnabled(Context context) {
        // Settings.Global exists from API 17. Older releases read the same flag from
        // Settings.System. A missing value counts as 0, so it reports disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
        }
    }

    /**
     * Method is used to check Pin basis on Device Pin  Match, UnActive or Not Exist Pin Collection
     * @param devicePin Pin of Device
     */

    public void checkPin(final String devicePin) {
        // Looks up the pin as a document id in the pin collection. Depending on the status, it
        // rejects the pin, binds it to this device, or stores its dates. Surviving paths then load
        // the VPN credentials named by VPN_ID. Each outcome ends by dismissing the progress
        // dialog.
        app.getFirestore().collection(app.getResString(VerifyActivity.this,R.string.pin_collection)).document(devicePin)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot result = task.getResult(); //a snapshot of object
                    // getData() is null when no document has this pin as its id.
                    if (result.getData() == null) {
                        dismissProgressDialog(); // Hide the progress dialog
                        app.showMessage(VerifyActivity.this, String.format(app.getResString(VerifyActivity.this,R.string.errorcodeinvalid),devicePin));
                    } else {
                        // If Response is not null {Snapshot is Not Empty}
                        Map<String, Object> pinObj = result.getData(); //Map of data
                        // Status is compared as text, so a stored number 2 and a stored string "2"
                        // both match. Statuses 0 and 3, and status 2 on another device, show an
                        // error and return before the VPN lookup. Every other outcome falls
                        // through to it.
                        if (pinObj.get(app.getResString(VerifyActivity.this,R.string.FSTATUS)).toString().equalsIgnoreCase("0")) {
                            dismissProgressDialog(); // Hide the progress dialog
                            app.showMessage(VerifyActivity.this,
                                    String.format(app.getResString(VerifyActivity.this,R.string.errorcode0), devicePin));
                            return;

                        } else if (pinObj.get(app.getResString(VerifyActivity.this,R.string.FSTATUS)).toString().equalsIgnoreCase("3")) {
                            dismissProgressDialog(); // Hide the progress dialog
                            app.showMessage(VerifyActivity.this, app.getResString(VerifyActivity.this,R.string.errorcode3));
                            return;
                        } else if (pinObj.get(app.getResString(VerifyActivity.this,R.string.FSTATUS)).toString().equalsIgnoreCase("2")
                                && pinObj.get(app.getResString(VerifyActivity.this,R.string.FDEVICEID))==null ) {

                            Map<String, Object> newPinObj= new HashMap<>();
                            newPinObj.put(app.getResString(VerifyActivity.this,R.string.FDEVICEID), AlvilinApp.getDeviceId(app.getResString(VerifyActivity.this,R.string.serialid)));
                            newPinObj.put(app.getResString(VerifyActivity.this,R.string.FTOKEN), app.preferences.getString("token", ""));
                            app.getFirestore().collection(app.getResString(VerifyActivity.this,R.string.pin_collection)).document(devicePin).update(newPinObj);
                            SharedPreferences.Editor pref = app.getPrefs().edit(); //taking access to the local storage

                            // Firestore Timestamps are kept locally as epoch milliseconds, and the
                            // nanosecond part is dropped. For example, 1,700,000,000 seconds is
                            // stored as 1,700,000,000,000.
                            long actStamp = (((Timestamp) pinObj.get(app.getResString(VerifyActivity.this,R.string.FPINACTDATE))).getSeconds() *1000L);
                            pref.putLong(app.getResString(VerifyActivity.this,R.string.FPINACTDATE), actStamp);

                            long expStamp = (((Timestamp) pinObj.get(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE))).getSeconds() *1000L);
                            pref.putLong(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE),expStamp);

                            pref.commit();
                        } else if (pinObj.get(app.getResString(VerifyActivity.this,R.string.FSTATUS)).toString().equalsIgnoreCase("2")
                                && pinObj.get(app.getResString(VerifyActivity.this,R.string.FDEVICEID)).toString().equalsIgnoreCase(AlvilinApp.getDeviceId(app.getResString(VerifyActivity.this,R.string.serialid)))){

                            SharedPreferences.Editor pref = app.getPrefs().edit(); //taking access to the local storage

                            long actStamp = (((Timestamp) pinObj.get(app.getResString(VerifyActivity.this,R.string.FPINACTDATE))).getSeconds() *1000L);
                            pref.putLong(app.getResString(VerifyActivity.this,R.string.FPINACTDATE), actStamp);

                            long expStamp = (((Timestamp) pinObj.get(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE))).getSeconds() *1000L);
                            pref.putLong(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE),expStamp);

                            pref.commit();
                        } else if (pinObj.get(app.getResString(VerifyActivity.this,R.string.FSTATUS)).toString().equalsIgnoreCase("2")
                                && !pinObj.get(app.getResString(VerifyActivity.this,R.string.FDEVICEID)).toString().equalsIgnoreCase(AlvilinApp.getDeviceId(app.getResString(VerifyActivity.this, R.string.serialid)))) {
                            // The pin is registered to a different device
                            dismissProgressDialog(); // Hide the progress dialog
                            app.showMessage(VerifyActivity.this, String.format(app.getResString(VerifyActivity.this,R.string.errorcode2), devicePin));
                            return;
                        } else if (pinObj.get(app.getResString(VerifyActivity.this,R.string.FSTATUS)).toString().equalsIgnoreCase("1")) {
                            /**
                             * status 1: bind the pin to this device and store its activation and expiry dates
                             */
                                Map<String, Object> newPin = new HashMap<>();
                                newPin.put(app.getResString(VerifyActivity.this,R.string.FDEVICEID), AlvilinApp.getDeviceId(app.getResString(VerifyActivity.this,R.string.serialid)));
                                // Status is written as the number 2, so a later check of this pin
                                // takes the status-2 branch that matches this device id.
                                newPin.put(app.getResString(VerifyActivity.this,R.string.FSTATUS), 2);
                                // Firestore receives the getTime() values, while local storage
                                // below receives getTimeInMillis() values of the same calls.
                                newPin.put(app.getResString(VerifyActivity.this,R.string.FPINACTDATE), app.getCurrentTime().getTime());
                                // A pin whose lower-cased tag contains DTAG gets the tagged
                                // expiry, and any other pin gets the default expiry. The local
                                // copy below makes the same choice, so both places agree on the
                                // expiry rule.
                                if (pinObj.get(app.getResString(VerifyActivity.this,R.string.FTAG)).toString().toLowerCase().contains(app.getResString(VerifyActivity.this,R.string.DTAG)))
                                    newPin.put(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE), app.getTaggedExpiry().getTime());
                                else
                                    newPin.put(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE), app.getDefaultExpiry().getTime());
                                newPin.put(app.getResString(VerifyActivity.this,R.string.FOS), app.getResString(VerifyActivity.this,R.string.ostype));
                                newPin.put(app.getResString(VerifyActivity.this,R.string.FTOKEN), app.preferences.getString("token", ""));
                                app.getFirestore().collection(app.getResString(VerifyActivity.this,R.string.pin_collection)).document(devicePin).update(newPin);

                                SharedPreferences.Editor pref = app.getPrefs().edit(); //taking access to the local storage
                                pref.putString(app.getResString(VerifyActivity.this,R.string.FTAG), pinObj.get(app.getResString(VerifyActivity.this,R.string.FTAG)).toString()); // setting tag to local storage
                                pref.putLong(app.getResString(VerifyActivity.this,R.string.FPINACTDATE), app.getCurrentTime().getTimeInMillis());// setting ActivationData to local storage
                                if (pinObj.get(app.getResString(VerifyActivity.this,R.string.FTAG)).toString().toLowerCase().contains(app.getResString(VerifyActivity.this,R.string.DTAG)))
                                    pref.putLong(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE), app.getTaggedExpiry().getTimeInMillis()); //setting expiry date for tagged pins
                                else
                                    pref.putLong(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE), app.getDefaultExpiry().getTimeInMillis());// setting default expiry date
                                pref.commit(); // committing the data

                            // checking if reseller id is not 1000 then updating allocated pin count of reseller
                            long resellerID = (long)pinObj.get(app.getResString(VerifyActivity.this, R.string.FRESELLER_ID));
                            // Reseller 1000 is never counted. Any other reseller id must be stored
                            // as an integer for the long cast to hold.
                            if (resellerID!=1000) {
                                app.getFirestore().collection(app.getResString(VerifyActivity.this, R.string.FRESELLERUSER)).whereEqualTo(app.getResString(VerifyActivity.this, R.string.FRESELLER_ID),resellerID).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(Task<QuerySnapshot> task_reseller) {
                                        if (task_reseller.isSuccessful()) {
                                            // Only the first matching reseller document is used.
                                            // An empty result or a failed query leaves the counts
                                            // unchanged.
                                            if(!task_reseller.getResult().isEmpty()) {
                                                // Retrieving Reseller Object
                                                Map<String, Object> reseller = task_reseller.getResult().getDocuments().get(0).getData();
                                                String resellerPinID = reseller.get(app.getResString(VerifyActivity.this,R.string.RESELLER_PIN)).toString();
                                                // One pin moves from active to in use. For example,
                                                // active 5 and in use 3 become active 4 and in use
                                                // 4.
                                                long resellerActiveCount = (long) reseller.get(app.getResString(VerifyActivity.this,R.string.FACTIVE_COUNTS)) - 1;
                                                long resellerInUseCount = (long) reseller.get(app.getResString(VerifyActivity.this,R.string.FINUSE_COUNTS)) + 1;
                                                Map<String, Object> nPinData = new HashMap<>();
                                                nPinData.put(app.getResString(VerifyActivity.this,R.string.FACTIVE_COUNTS), resellerActiveCount);
                                                nPinData.put(app.getResString(VerifyActivity.this,R.string.FINUSE_COUNTS), resellerInUseCount);
                                                // The update targets the document named by the
                                                // reseller's RESELLER_PIN field, not the document
                                                // returned by the query.
                                                app.getFirestore().collection(app.getResString(VerifyActivity.this,R.string.FRESELLERUSER)).document(resellerPinID).update(nPinData);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            /**
                             * any other status: store the dates from the pin document
                             */
                            SharedPreferences.Editor pref = app.getPrefs().edit(); //taking access to the local storage
                            long actStamp = (((Timestamp) pinObj.get(app.getResString(VerifyActivity.this,R.string.FPINACTDATE))).getSeconds() *1000L);
                            pref.putLong(app.getResString(VerifyActivity.this,R.string.FPINACTDATE), actStamp);
                            long expStamp = (((Timestamp) pinObj.get(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE))).getSeconds() *1000L);
                            pref.putLong(app.getResString(VerifyActivity.this,R.string.FPINEXPDATE),expStamp);
                            pref.commit();
                        }

                        // Purpose : Now we just need the VPN credentials in order to establish the connection.

                        // Here we are retrieving the VPN id from Pin object and then we are using this id to retrieve Corresponding VPN Data
                        app.getFirestore().collection(app.getResString(VerifyActivity.this,R.string.vpn_collection)).document(pinObj.get("VPN_ID").toString()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {

                            @Override
                            public void onComplete(Task<DocumentSnapshot> task_vpn) {
                                if (task_vpn.isSuccessful()) {
                                    /* means we successfully retrieved the vpn document.
                                    If its data is null then the VPN of this pin was not found.
                                    */
                                    if (task_vpn.getResult().getData()!=null) {
                                        // Retrieving Snapshot Object
                                        Map<String, Object> vpnObj = task_vpn.getResult().getData();

                                        //Storing Fetched Credentials & Data to Local Storage and adding some static data to the local storage.
                                        SharedPreferences.Editor pref = app.getPrefs().edit(); //taking access to the local storage
                                        // The stored pin comes from the document's own FPIN field.
                                        // It is what the local match above reads and what onCreate
                                        // pre-fills into pinField.
                                        pref.putString(app.getResString(VerifyActivity.this,R.string.FPIN), pinObj.get(app.getResString(VerifyActivity.this,R.string.FPIN)).toString()); // pin
                                        pref.putString(app.getResString(VerifyActivity.this,R.string.FRESELLER_ID), pinObj.get(app.getResString(VerifyActivity.this,R.string.FRESELLER_ID)).toString()); // reseller id
                                        pref.putString(app.getResString(VerifyActivity.this,R.string.FDEVICEID), AlvilinApp.getDeviceId(app.getResString(VerifyActivity.this,R.string.serialid))); //Device ID
                                        pref.putString(app.getResString(VerifyActivity.this,R.string.FVPNIP), vpnObj.get(app.getResString(VerifyActivity.this,R.string.FVPNIP)).toString()); //VPN IP
                                        pref.putString(app.getResString(VerifyActivity.this,R.string.FUSER), vpnObj.get(app.getResString(VerifyActivity.this,R.string.FUSER)).toString()); //Username
                                        pref.putString(app.getResString(VerifyActivity.this,R.string.FPWD), vpnObj.get(app.getResString(VerifyActivity.this,R.string.FPWD)).toString());// Password
                                        pref.putString(app.getResString(VerifyActivity.this,R.string.FVPNNAME), vpnObj.get(app.getResString(VerifyActivity.this,R.string.FVPNNAME)).toString());// VPN Name
                                        // "auth" true sends later launches straight to
                                        // MainActivity. "reset" false, together with "auth",
                                        // disables the local shortcut on this screen.
                                        pref.putBoolean("auth", true); // Setting user Authenticated for the application
                                        pref.putBoolean("reset", false); //Setting False because we wont need to reset anymore to establish the vpn again.
                                        pref.commit();
                                        // All the data is now stored into the local storage so now we have to just change the activity and move to main activity where we can perform VPN Connect.
                                        dismissProgressDialog();
                                        Intent intent = new Intent(VerifyActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        dismissProgressDialog();
                                        // Response is Null which means something went wrong
                                        app.showMessage(VerifyActivity.this, app.getResString(VerifyActivity.this,R.string.errorcodedata));
                                    }
                                } else {
                                    // we have no data from the retrieved snapshot which is a critical error.
                                    dismissProgressDialog();
                                    // show error that something is wrong.
                                    app.showMessage(VerifyActivity.this,app.getResString(VerifyActivity.this,R.string.errorcodedata));
                                }
                            }
                        });
                    }
                } else {
                    // The pin lookup itself failed, for example because of a network error.
                    dismissProgressDialog(); // Hide the progress dialog
                    app.showMessage(VerifyActivity.this,app.getResString(VerifyActivity.this,R.string.errorcodefire));// Show Error Message
                }
            }

        });

    }

    /**
     * The null guard covers the case where no verification has started yet.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled update, shows the update alert.
        if (requestCode == updateRequestCode) {
            if (resultCode != RESULT_OK) {
                app.showUpdateAlert(VerifyActivity.this, app.getResString(VerifyActivity.this,R.string.app_update));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isAutoTimeEnabled (this)) {
            app.showAutoTimeAlert(this, getResources().getString(R.string.autotime));
        }
    }

}
