/*
 * Runs once at app start. It registers the notification channel, reads the saved login and pass
 * through ObscuredSharedPreferences, passes them to LoginActivity as extras, and then finishes.
 */
package fr.zalnedex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. Creates the channel that MyFirebaseMessagingService posts to, then opens
 * LoginActivity with the login and password that WebViewActivity saved, and closes.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * The test reads both constants to look up the channel and the posted notification.
     */
    static final String CHANNEL_ID = "zalnedex_notifications";
    static final int NOTIFICATION_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering a channel whose id already exists only updates it, so repeating this on
        // every launch adds nothing.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        // The file name is the app_name string. Missing keys come back as empty strings, which
        // LoginActivity shows as an empty form.
        ObscuredSharedPreferences corePrefs = ObscuredSharedPreferences.getPrefs(getApplicationContext(), getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("login", corePrefs.getString("login", ""));
        intent.putExtra("pass", corePrefs.getString("pass", ""));
        startActivity(intent);
        // Zero for both animations, so the splash disappears without a transition.
        overridePendingTransition(0, 0);
        finish();
    }
}
