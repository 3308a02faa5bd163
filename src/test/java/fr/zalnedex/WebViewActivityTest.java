/*
 * Tests WebViewActivity under Robolectric by starting it with a signed-in intent and driving its
 * web callbacks by hand. The WebViewClient and WebChromeClient are taken from the shadow WebView,
 * and the tests call their methods directly, with no page load. Each test then checks what the
 * activity did in response: the URL it loaded, the intent it started, the shared preferences, view
 * visibility or the dialog it showed. open must run before any helper, since it sets the three
 * fields they read.
 */
package fr.zalnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import fr.zalnedex.stubs.BackendStub;

import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * These three are set by open, and each test calls it first; the helpers fail with a null
     * pointer before that.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // Firebase is set up before any activity is built, as the manifest's provider would do at
        // process start.
        TestSupport.startFirebase();
        // Static fields outlive a single test. Resetting them here means a test that sets one, as
        // pageLifecycle sets returningFromShareSheet to true, cannot change the outcome of the
        // next.
        ContextService.scanCode = "";
        WebViewActivity.returningFromShareSheet = false;
    }

    /**
     * The flag picks the portal: true loads the new portal with both tokens, false loads the
     * mobile portal with encrypted credentials. setup runs the activity through create, start and
     * resume.
     */
    private void open(boolean goToElloha3000) {
        Intent intent = new Intent(TestSupport.app(), WebViewActivity.class).putExtra("login", "hotel@example.com")
                .putExtra("pass", "secret").putExtra("accessToken", "AT").putExtra("refreshToken", "RT")
                .putExtra("idOi", "42").putExtra("goToElloha3000", goToElloha3000);
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.WebView1);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    /**
     * The cast assumes the container's background is a plain color; any other drawable throws
     * ClassCastException.
     */
    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.webViewContainer).getBackground()).getColor();
    }

    @Test
    public void opensTheNewPortalWithBothTokens() {
        open(true);
        // The tokens come straight from the intent extras AT and RT and appear unencoded in the
        // query.
        assertEquals("https://beta." + BackendStub.BRAND.toLowerCase(Locale.ROOT) + ".com/auth/auth-redirect?accessToken=AT&refreshToken=RT",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(ContextCompat.getColor(activity, R.color.white), background());
        assertTrue(shadowOf(webView).getJavascriptInterface("EllohaNative") instanceof EllohaJsBridge);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void opensTheMobilePortalWithEncryptedCredentials() throws Exception {
        // The time is read before the activity is built, so the timestamp inside the encrypted
        // payload must fall between this value and the check below.
        long before = System.currentTimeMillis();
        open(false);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The suffix follows the JVM defaults; under a French locale in Paris it reads
        // "&culture=fr_FR&LocalTimeZone=Europe/Paris".
        String suffix = "&culture=" + Locale.getDefault() + "&LocalTimeZone=" + TimeZone.getDefault().getID();
        assertTrue(url, url.startsWith(TestSupport.PORTAL + "login.aspx?c=") && url.endsWith(suffix));
        // What lies between the login.aspx?c= prefix and the suffix is the Base64 ciphertext.
        String c = url.substring((TestSupport.PORTAL + "login.aspx?c=").length(), url.length() - suffix.length());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(WebViewActivity.key.getBytes(), "AES"), new IvParameterSpec(WebViewActivity.iv.getBytes()));
        // The plaintext has the form login;password;millis, so a split on semicolons gives the
        // three parts checked below.
        String[] parts = new String(cipher.doFinal(android.util.Base64.decode(c, android.util.Base64.NO_WRAP)), "UTF-8").split(";");
        assertEquals("hotel@example.com", parts[0]);
        assertEquals("secret", parts[1]);
        long millis = Long.parseLong(parts[2]);
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        assertEquals(ContextCompat.getColor(activity, R.color.darkBlueBg), background());
        assertTrue(shadowOf(webView).getJavascriptInterface("EllohaNative") instanceof EllohaJsBridge);
    }

    @Test
    public void logoutLinkEndsTheSessionAndReturnsToSignIn() {
        open(true);
        // commit writes synchronously, so the stored login and password are in place before the
        // logout link is handled.
        TestSupport.prefs().edit().putString("login", "hotel@example.com").commit();
        TestSupport.prefs().edit().putString("pass", "secret").commit();

        // true means the activity handled the URL itself rather than letting the WebView load it.
        assertTrue(client().shouldOverrideUrlLoading(webView, TestSupport.PORTAL + "logout.aspx"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hotel@example.com", next.getStringExtra("login"));
        // The password is overwritten with an empty string rather than removed; a removed key
        // would return the default "unset".
        assertEquals("", TestSupport.prefs().getString("pass", "unset"));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksGoToTheAppThatTakesThem() {
        open(true);
        // The subject is percent-decoded, so Dossier%2012 becomes "Dossier 12". The address goes
        // into an EXTRA_EMAIL array, not the intent data.
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:resa@hotel.example?subject=Dossier%2012"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("resa@hotel.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Dossier 12", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:01 23 45 67 89"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces are stripped from the number: "01 23 45 67 89" dials as tel:0123456789.
        assertEquals("tel:0123456789", dial.getDataString());

        assertTrue(client().shouldOverrideUrlLoading(webView, "https://www.example.org/cgv"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/cgv", browser.getDataString());

        // A portal URL still returns true, but it starts no activity and is loaded in the same
        // WebView.
        assertTrue(client().shouldOverrideUrlLoading(webView, TestSupport.PORTAL + "planning.aspx"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(TestSupport.PORTAL + "planning.aspx", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksThatNoAppTakesToast() {
        open(true);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves. Each handler then returns false and shows its toast.
        shadowOf(TestSupport.app()).checkActivities(true);
        assertFalse(client().shouldOverrideUrlLoading(webView, "mailto:resa@hotel.example"));
        assertEquals(activity.getString(R.string.app_no_email_app), ShadowToast.getTextOfLatestToast());
        assertFalse(client().shouldOverrideUrlLoading(webView, "tel:0123456789"));
        assertEquals(activity.getString(R.string.app_no_call), ShadowToast.getTextOfLatestToast());
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://www.example.org/cgv"));
        assertEquals(activity.getString(R.string.app_no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLifecycle() {
        open(true);
        // Setting the first-load flag lets onPageStarted show the loading image and hide the
        // WebView.
        ContextService.setFirstLoadWebView(true);
        client().onPageStarted(webView, TestSupport.PORTAL + "dashboard.aspx", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading1).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Finishing the page restores visibility, stores the login and password from the intent,
        // injects the script that sends links to EllohaNative.openInModal and clears the
        // first-load flag.
        client().onPageFinished(webView, TestSupport.PORTAL + "dashboard.aspx");
        assertEquals(View.GONE, activity.findViewById(R.id.imageLoading1).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("hotel@example.com", TestSupport.prefs().getString("login", ""));
        assertEquals("secret", TestSupport.prefs().getString("pass", ""));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("EllohaNative.openInModal(url)"));
        assertFalse(ContextService.getFirstLoadWebView());

        // Each resume reloads the page once, except a resume right after the share sheet. That
        // case skips the reload and resets the flag to false.
        int reloads = shadowOf(webView).getReloadInvocations();
        controller.pause().resume();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
        WebViewActivity.returningFromShareSheet = true;
        controller.pause().resume();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
        assertFalse(WebViewActivity.returningFromShareSheet);

        TestSupport.prefs().edit().putString("idOi", "42").commit();
        // The logout URL is loaded and then reported finished, so the WebView's own URL agrees
        // with the callback's argument.
        webView.loadUrl(TestSupport.PORTAL + "logout.aspx");
        client().onPageFinished(webView, TestSupport.PORTAL + "logout.aspx");
        assertEquals("", TestSupport.prefs().getString("pass", "unset"));
        assertEquals("", TestSupport.prefs().getString("idOi", "unset"));
    }

    @Test
    public void cashingPageReadsItsMetaData() {
        // Each static metaData field ends up holding whatever the evaluated script returned for
        // it.
        open(true);
        // The web engine's part: each script that reads a field answers with that field's id.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                // The regex keeps only the quoted id, so a script containing
                // getElementById('MetaDataIban') answers "MetaDataIban".
                resultCallback.onReceiveValue(script.replaceAll(".*getElementById\\('(\\w+)'\\).*", "$1"));
            }
        };
        // The Cashing page title is what triggers the reads; the brand comes from BackendStub so
        // the title matches the one the app expects.
        chrome().onReceivedTitle(page, BackendStub.BRAND + " Mobile - Cashing");
        assertEquals("MetaDataIban", WebViewActivity.metaDataIban);
        assertEquals("MetaDataContactEmail", WebViewActivity.metaDataContactEmail);
        assertEquals("MetaDataContactName", WebViewActivity.metaDataContactName);
        assertEquals("MetaDataEctName", WebViewActivity.metaDataEctName);
        assertEquals("MetaDataContactPhone", WebViewActivity.metaDataContactPhone);
        assertEquals("MetaDataContactAddress", WebViewActivity.metaDataContactAddress);
        assertEquals("MetaDataIdParrain", WebViewActivity.metaDataIdParrain);
    }

    @Test
    public void popUpOpensInTheModalDialog() {
        open(true);
        // The activity places its pop-up WebView into this transport; returning true means the new
        // window was accepted.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        assertTrue(chrome().onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popUp = transport.getWebView();
        // The pop-up's client intercepts its first URL. Idling the main looper then runs the
        // posted fragment transaction that shows the modal.
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, TestSupport.PORTAL + "facture.aspx?id=7"));
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment modal = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EllohaModalWebView");
        AlertDialog dialog = (AlertDialog) modal.getDialog();
        assertTrue(dialog.isShowing());
        // The first WebView in the dialog's view tree, searched depth first, is the one the modal
        // loaded.
        WebView inDialog = TestSupport.find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals(TestSupport.PORTAL + "facture.aspx?id=7", shadowOf(inDialog).getLastLoadedUrl());
        Button close = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Fermer", close.getText().toString());
        close.performClick();
        // Idling lets the dismissal posted by the click finish before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reservationLinkOpensTheBookingEngine() {
        open(true);
        String reservation = "https://reservation." + BackendStub.BRAND.toLowerCase(Locale.ROOT) + ".com/fr/hotel-42";
        assertTrue(client().shouldOverrideUrlLoading(webView, reservation));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The booking URL travels to WebViewBeActivity in the urlBe extra.
        assertEquals(reservation, next.getStringExtra("urlBe"));

        WebViewBeActivity booking = Robolectric.buildActivity(WebViewBeActivity.class, next).setup().get();
        assertEquals(reservation, shadowOf((WebView) booking.findViewById(R.id.WebViewBe)).getLastLoadedUrl());
        Button close = booking.findViewById(R.id.close);
        Button chevron = booking.findViewById(R.id.chevron);
        // Robolectric's shadow Typeface records the asset path it was created from, so the family
        // name shows that the Font Awesome file was used.
        assertTrue(shadowOf(close.getTypeface()).getFontDescription().getFamilyName().contains("fontawesome-webfont.ttf"));
        assertTrue(shadowOf(chevron.getTypeface()).getFontDescription().getFamilyName().contains("fontawesome-webfont.ttf"));
        close.performClick();
        assertTrue(booking.isFinishing());
        // A second instance is built because the first has already finished; this one checks that
        // the chevron closes the screen too.
        WebViewBeActivity again = Robolectric.buildActivity(WebViewBeActivity.class, next).setup().get();
        again.findViewById(R.id.chevron).performClick();
        assertTrue(again.isFinishing());
    }
}
