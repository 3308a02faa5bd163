// Stand-in for the phone's home screen: starts the app under Robolectric as a launcher does.
// It runs the backend stand-in, does what Android does at process start (creates the
// FirebaseInitProvider that the manifest declares), starts the manifest's MAIN/LAUNCHER activity,
// follows it to the screen where it lands and prints that screen. With -Dlogin=.. -Dpassword=..
// it also signs in there, against BackendStub, and prints the portal page that opens.
// Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package fr.zalnedex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import fr.zalnedex.R;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        BackendStub backend = new BackendStub();
        System.setProperty("fr.zalnedex.backend", backend.url());
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(app, launchers.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = follow(intent);
        EditText email = screen.findViewById(R.id.etEmail);
        EditText password = screen.findViewById(R.id.etPassword);
        System.out.println("Landed on " + screen.getLocalClassName() + ", e-mail \"" + email.getText()
                + "\", password field " + (password.length() == 0 ? "empty" : "masked"));
        if (System.getProperty("login") != null) {
            email.setText(System.getProperty("login"));
            password.setText(System.getProperty("password", ""));
            screen.findViewById(R.id.btnLogin).performClick();
            long end = System.currentTimeMillis() + 20_000;
            while (shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                System.out.println("Still on " + screen.getLocalClassName() + ": " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            } else {
                Activity portal = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                WebView webView = portal.findViewById(R.id.WebView1);
                System.out.println("Signed in: " + portal.getLocalClassName() + " loads " + shadowOf(webView).getLastLoadedUrl());
            }
        }
        backend.stop();
    }

    /** Starts the activity of the intent, then each one it starts in turn, and gives the last. */
    private static Activity follow(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }
}
