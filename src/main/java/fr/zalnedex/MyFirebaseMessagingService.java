/*
 * Turns each incoming push message into a toast and a system notification. The body and title are
 * read on the receiving thread, then the main looper shows the toast and posts a notification on
 * SplashActivity's channel whose tap reopens the app at SplashActivity.
 */
package fr.zalnedex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "MyFirebaseMsgService";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // requireNonNull makes a message with no notification part throw here, before anything is
    // shown.
    final String notifMsg = Objects.requireNonNull(remoteMessage.getNotification()).getBody();
    final String notifTitle = Objects.requireNonNull(remoteMessage.getNotification()).getTitle();

    // Toast needs a looper thread, so the work is handed to the main thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), notifMsg, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // drops the existing back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new
                NotificationCompat.Builder(getApplicationContext(), SplashActivity.CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(notifTitle)
                .setContentText(notifMsg)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message reuses the same id, so each notification replaces the previous one instead
        // of stacking.
        notificationManager.notify(SplashActivity.NOTIFICATION_ID, builder.build());
      }
    });
  }
}
