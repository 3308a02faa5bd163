package fr.zalnedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import fr.zalnedex.stubs.BackendStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app, its portal's host, Firebase's start and waits on background work. */
final class TestSupport {
    static final String PORTAL = "https://app." + BackendStub.BRAND.toLowerCase(Locale.ROOT) + ".com/mobile/";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What Android does at process start: the manifest's FirebaseInitProvider sets up Firebase. */
    static void startFirebase() {
        if (FirebaseApp.getApps(app()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "fr.zalnedex.firebaseinitprovider");
        }
    }

    static ObscuredSharedPreferences prefs() {
        return ObscuredSharedPreferences.getPrefs(app(), app().getString(R.string.app_name), 0);
    }

    /** Runs the main looper until the condition holds, as background threads post back to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The first view of that class under the given one, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
