/*
 * Robolectric tests of app start. launch() resolves the launcher activity from the manifest,
 * checks that it creates the channel, starts LoginActivity and finishes, and then builds that
 * login screen from the started intent. Two tests check the form for saved and for absent
 * credentials. The third feeds a push message straight to MyFirebaseMessagingService and checks
 * both the toast and the notification, whose tap leads back to SplashActivity.
 */
package fr.zalnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the manifest's launcher activity as a phone's home screen does, and gives the screen it opens. */
    private Activity launch() throws Exception {
        // setPackage limits the query to this app's activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("fr.zalnedex");
        // The first matching activity is taken as the launcher.
        String launcher = TestSupport.app().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        // setup runs create, start and resume; SplashActivity calls finish in onCreate, so
        // isFinishing is already true.
        Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), intent).setup().get();
        assertTrue(splash.isFinishing());
        assertNotNull(((NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(SplashActivity.CHANNEL_ID));
        // getNextStartedActivity pops the intent the splash started. Building LoginActivity from
        // it hands over the saved login and pass extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void startFillsInTheSavedSignIn() throws Exception {
        // Both values must be in the store before launch(), since SplashActivity reads them in
        // onCreate.
        TestSupport.prefs().edit().putString("login", "hotel@example.com").commit();
        TestSupport.prefs().edit().putString("pass", "secret").commit();

        Activity login = launch();

        assertEquals("hotel@example.com", ((EditText) login.findViewById(R.id.etEmail)).getText().toString());
        // The saved password is not shown. The field holds eight dots even though "secret" is six
        // characters.
        assertEquals("••••••••", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
    }

    @Test
    public void startWithNothingSavedShowsAnEmptyForm() throws Exception {
        Activity login = launch();

        assertEquals("", ((EditText) login.findViewById(R.id.etEmail)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
    }

    @Test
    public void pushMessageShowsToastAndNotificationOpeningTheStart() {
        // The splash runs first so the notification channel exists before the service posts to it.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Nouvelle réservation");
        payload.putString("gcm.n.body", "Chambre 12, 3 nuits");

        // The looper is idled so that any work the service posted to the main thread runs before
        // the checks.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(payload));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Chambre 12, 3 nuits", ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted, stored under NOTIFICATION_ID.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(SplashActivity.NOTIFICATION_ID);
        assertEquals(SplashActivity.CHANNEL_ID, notification.getChannelId());
        assertEquals("Nouvelle réservation", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chambre 12, 3 nuits", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent's saved intent shows that tapping the notification starts
        // SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
