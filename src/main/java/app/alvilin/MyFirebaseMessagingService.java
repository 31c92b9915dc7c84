/*
 * Handles Firebase Cloud Messaging callbacks: a data message whose "reset" value is "true", in any
 * case, and every token refresh both clear "auth" and "vpn" and set "reset" in the app's
 * preferences. When a MainActivity is currently started, its resetAndGoToVerify runs at once;
 * otherwise the "reset" flag makes MainActivity.onStart redirect later. A token refresh also
 * stores the new token under "token".
 */
package app.alvilin;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public AlvilinApp alvilinApp;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Looked up in each callback, since either callback may arrive first.
        alvilinApp= (AlvilinApp) getApplication();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", new StringBuilder("Message data payload: ")
                    .append(remoteMessage.getData())
                    .toString());
            //for reset redirect
                if("true".equalsIgnoreCase(remoteMessage.getData().get("reset"))){
                        SharedPreferences.Editor editor = alvilinApp.getPrefs().edit();
                        editor.putBoolean("auth", false);
                        editor.putBoolean("reset", true);
                        editor.putBoolean("vpn",false);
                        editor.commit();
                        //reset vpn connection and redirect to verify activity
                    if( alvilinApp.getMainActivity()!= null){
                        alvilinApp.getMainActivity().resetAndGoToVerify();
                    }

                    }



        }

    }



    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token");
        alvilinApp= (AlvilinApp) getApplication();
        SharedPreferences.Editor editor = alvilinApp.getPrefs().edit();
        editor.putBoolean("auth", false);
        editor.putBoolean("reset", true);
        editor.putBoolean("vpn",false);
        editor.putString("token",token);
        editor.commit();
        //reset vpn connection and redirect to verify activity
        if( alvilinApp.getMainActivity()!= null){
            alvilinApp.getMainActivity().resetAndGoToVerify();
        }
        
    }
}
