/*
 * Tests the sign-in screens against a backend whose address comes from the fr.zalnedex.backend
 * system property. That address is BackendStub by default, and a closed port or a loopback
 * HttpServer in some tests. signIn fills the form, taps btnLogin and waits for either a started
 * activity or a toast, returning the started intent or null. The tests cover the extras handed to
 * WebViewActivity, error toasts and the re-enabled button, empty fields, the prefilled password
 * dots, the link buttons, the older MainActivity screen and the shouldGoToElloha3000 claim rule.
 */
package fr.zalnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpServer;

import fr.zalnedex.stubs.BackendStub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        TestSupport.startFirebase();
        // Clears the static error-login state so that MainActivity shows no error toast unless a
        // test sets it.
        ContextService.setErrorLogin(false);
        backend = new BackendStub();
        // Set before any screen is built. stopBackend clears it so that later test classes do not
        // see it.
        System.setProperty("fr.zalnedex.backend", backend.url());
    }

    @After
    public void stopBackend() {
        System.clearProperty("fr.zalnedex.backend");
        backend.stop();
    }

    private static Activity loginScreen(String login, String pass) {
        // login and pass are the extras SplashActivity passes; empty strings mean nothing was
        // saved.
        Intent intent = new Intent(TestSupport.app(), LoginActivity.class).putExtra("login", login).putExtra("pass", pass);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Types into the form as a user does, taps btnLogin and waits for a new screen or a toast. */
    private static Intent signIn(Activity screen, String login, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.etEmail)).setText(login);
        // null leaves the password field as prefilled, which the dots test relies on.
        if (password != null) ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
        // Reset before the click, so shownToastCount only counts this attempt's toast.
        ShadowToast.reset();
        screen.findViewById(R.id.btnLogin).performClick();
        // The answer arrives off the main thread, so the test polls. peek leaves the intent queued
        // for the get that follows, which returns null when only a toast appeared.
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void goodCredentialsOpenThePortalWithTheTokens() throws Exception {
        // The login's surrounding spaces are trimmed before the request, as the login extra shows.
        Intent portal = signIn(loginScreen("", ""), " hotel@example.com ", "secret");

        assertEquals(WebViewActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("hotel@example.com", portal.getStringExtra("login"));
        assertEquals("secret", portal.getStringExtra("pass"));
        // The idOi extra matches the idOi claim inside the access token.
        assertEquals("6f1c2a9e-0b1d-4c57-9a43-2d8e5f7a1b10", portal.getStringExtra("idOi"));
        assertEquals("6f1c2a9e-0b1d-4c57-9a43-2d8e5f7a1b10", JWT.decode(portal.getStringExtra("accessToken")).getClaim("idOi").asString());
        assertFalse(portal.getStringExtra("refreshToken").isEmpty());
        assertTrue(portal.getBooleanExtra("goToElloha3000", false));

        // Passing true as the default makes the check fail if the extra is missing, rather than
        // passing by default.
        Intent classic = signIn(loginScreen("", ""), "classic@example.com", "classic");
        assertFalse(classic.getBooleanExtra("goToElloha3000", true));
    }

    @Test
    public void refusedOrUnreachableSignInToastsAndEnablesTheButtonAgain() throws Exception {
        Activity screen = loginScreen("", "");
        // A refused password gives no intent and the app_login_failed toast, and the button is
        // enabled again.
        assertNull(signIn(screen, "hotel@example.com", "wrong"));
        assertEquals(screen.getString(R.string.app_login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btnLogin).isEnabled());

        int closedPort;
        // The socket is opened on a free port and closed at once, so connecting there fails and
        // the app_backend_error toast follows.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("fr.zalnedex.backend", "http://127.0.0.1:" + closedPort + "/Token/CreateToken");
        assertNull(signIn(screen, "hotel@example.com", "secret"));
        assertEquals(screen.getString(R.string.app_backend_error), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void answerWithoutIdOiOrReadableTokenStillOpensThePortal() throws Exception {
        // The token is signed with the none algorithm and holds only the is...3000 claim, with no
        // idOi. It sits in an array so the handler sees the later change to "{}".
        String[] answer = {"{\"accessToken\":\"" + JWT.create().withClaim("is" + BackendStub.BRAND + "3000", "1").sign(Algorithm.none()) + "\"}"};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer[0].length());
            exchange.getResponseBody().write(answer[0].getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("fr.zalnedex.backend", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // A token without an idOi claim leaves the extra absent (null).
            assertNull(signIn(loginScreen("", ""), "hotel@example.com", "secret").getStringExtra("idOi"));
            answer[0] = "{}";
            // An empty JSON object instead gives idOi as the empty string.
            assertEquals("", signIn(loginScreen("", ""), "hotel@example.com", "secret").getStringExtra("idOi"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emptyFieldsToastWithoutARequest() throws Exception {
        Activity screen = loginScreen("", "");
        // A login of only spaces counts as empty and is checked before the password.
        assertNull(signIn(screen, "  ", "secret"));
        assertEquals(screen.getString(R.string.app_login_empty), ShadowToast.getTextOfLatestToast());
        assertNull(signIn(screen, "hotel@example.com", " "));
        assertEquals(screen.getString(R.string.app_password_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void prefilledPasswordIsSentAsSavedUntilTheDotsAreEdited() throws Exception {
        // With a saved password the field shows dots, and sending it untouched passes the saved
        // value on as the pass extra.
        Activity screen = loginScreen("hotel@example.com", "secret");
        assertEquals("secret", signIn(screen, "hotel@example.com", null).getStringExtra("pass"));

        // Appending any character to the dots empties the field, so the next sign-in stops with
        // app_password_empty.
        Activity edited = loginScreen("hotel@example.com", "secret");
        ((EditText) edited.findViewById(R.id.etPassword)).append("x");
        assertEquals("", ((EditText) edited.findViewById(R.id.etPassword)).getText().toString());
        assertNull(signIn(edited, "hotel@example.com", null));
        assertEquals(edited.getString(R.string.app_password_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createAccountAndContactButtons() {
        Activity screen = loginScreen("", "");
        // Create-account opens the sign-up page in a browser; Contact opens a mail intent with a
        // fixed subject.
        screen.findViewById(R.id.btnCreateAccount).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.vendor.example/SignIn/wizard.aspx", browser.getDataString());

        screen.findViewById(R.id.btnContact).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertEquals("Support vendor mobile", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void olderSignInScreen() {
        // With the flag set, the first MainActivity toasts the error and a second shows none, so
        // the flag is used only once.
        ContextService.setErrorLogin(true);
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Le couple mail/mot de passe est incorrect", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, ShadowToast.shownToastCount());

        screen.findViewById(R.id.btConnect).performClick();
        assertEquals(screen.getString(R.string.app_login_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.txtMail)).setText(" hotel@example.com ");
        // MainActivity checks the login first, then the password, and trims both before starting
        // the portal.
        screen.findViewById(R.id.btConnect).performClick();
        assertEquals(screen.getString(R.string.app_password_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.txtPassword)).setText(" secret ");
        screen.findViewById(R.id.btConnect).performClick();
        Intent portal = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("hotel@example.com", portal.getStringExtra("login"));
        assertEquals("secret", portal.getStringExtra("pass"));

        screen.findViewById(R.id.btSignUp).performClick();
        assertEquals("https://app.vendor.example/SignIn/wizard.aspx", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void mobileAppClaimRule() {
        // Among the cases shown, only MobileApp "0" returns false. A value of "1", a token without
        // MobileApp and text that is not a JWT all return true.
        assertFalse(LoginActivity.shouldGoToElloha3000(JWT.create().withClaim("MobileApp", "0").sign(Algorithm.none())));
        assertTrue(LoginActivity.shouldGoToElloha3000(JWT.create().withClaim("MobileApp", "1").sign(Algorithm.none())));
        assertTrue(LoginActivity.shouldGoToElloha3000(JWT.create().withClaim("idOi", "x").sign(Algorithm.none())));
        assertTrue(LoginActivity.shouldGoToElloha3000("not a token"));
    }
}
