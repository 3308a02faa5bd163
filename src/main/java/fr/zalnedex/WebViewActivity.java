/*
 * Runs the signed-in web app inside a WebView and connects its pages to native Android features.
 * onCreate builds the start URL either from the passed tokens or from the login, password and
 * timestamp encrypted with AES/CBC and Base64-encoded, then configures the WebView, a JavaScript
 * interface and two clients. The chrome client sends popup windows to a modal dialog, starts the
 * camera scanner when the page title matches the scan title, and copies hidden form fields into
 * static strings when the title matches the cashing title. The page client routes links to native
 * handlers, shows a loading image during each load, reinjects the JavaScript hooks and stores
 * credentials after each load, and logs out on logout URLs. onResume either loads a scanned code,
 * skips one reload after the share sheet, or reloads the page.
 */
package fr.zalnedex;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Main WebView, assigned in onCreate; onResume checks it for null before reading its URL.
     */
    private WebView webView1;
    /**
     * Set from the intent in onCreate and used by onPageFinished as the messaging topic on the
     * first load; it is null when the extra is absent.
     */
    static String idOi = "";
    /**
     * Its bytes are the AES key, so they must number 16, 24 or 32; any other length makes
     * cipher.init throw, and onCreate then loads an empty URL.
     */
    final static String key = "AES_KEY_PLACEHOLDER_32_BYTES_XXX";
    /**
     * CBC needs an IV of exactly 16 bytes, which these characters give.
     */
    final static String iv = "0123456789012345";
    /**
     * This and the metaData fields below are filled later by evaluateJavascript callbacks on the
     * cashing page; each receives the result as a JSON-encoded string, so text arrives wrapped in
     * quotes.
     */
    static String metaDataIban = "";
    static String metaDataContactEmail = "";
    static String metaDataContactName = "";
    static String metaDataEctName = "";
    static String metaDataContactPhone = "";
    static String metaDataContactAddress = "";
    static String metaDataIdParrain = "";
    /**
     * When true, the next onResume clears it and keeps the current page instead of reloading;
     * volatile makes a write from another thread visible here.
     */
    public static volatile boolean returningFromShareSheet = false;
    static String numDossier = "";
    static String numLigneDossier = "";



    private FrameLayout activityWebview;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    static final int ZBAR_CAMERA_PERMISSION = 1;
    /**
     * Characters Uri.encode leaves as they are when the scanned code goes into the query in
     * onResume; for example "A B&C" becomes "A%20B&C".
     */
    static final String ALLOWED_URI_CHARS = "@#&=*-_.,:!?()/~'%";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        long millis = System.currentTimeMillis();
        String login = intent.getStringExtra("login");
        String pass = intent.getStringExtra("pass");
        String accessToken = intent.getStringExtra("accessToken");
        String refreshToken = intent.getStringExtra("refreshToken");
        // True selects the token redirect branch below; the default false selects the encrypted
        // credential login.
        boolean goToRedirection = intent.getBooleanExtra("goToElloha3000", false);
        idOi = intent.getStringExtra("idOi");

        webView1 = findViewById(R.id.WebView1);
        webView1.getSettings().setJavaScriptEnabled(true);
        webView1.getSettings().setDomStorageEnabled(true);
        // Blocks http subresources on https pages.
        webView1.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView1.setBackgroundColor(Color.TRANSPARENT);
        // Exposes the bridge to page scripts as the global EllohaNative; injectWindowHooks calls
        // its openInModal, requestPrint and downloadBlob.
        webView1.addJavascriptInterface(new EllohaJsBridge(this, webView1), "EllohaNative");
        // Without this, window.open and target=_blank links never reach onCreateWindow below.
        webView1.getSettings().setSupportMultipleWindows(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView1, true);
        webView1.setWebViewClient(new ZalnedexWebClient());
        webView1.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView tempWebView = new WebView(view.getContext());
                tempWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        EllohaModalWebViewDialogFragment.show(WebViewActivity.this, url);
                        return true;
                    }
                    // Same handling for older platform versions that call the String overload.
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        EllohaModalWebViewDialogFragment.show(WebViewActivity.this, url);
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(tempWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Page titles act as signals: an exact match of the scan title starts the scanner.
                if (title.equals("Elloha Mobile - Scan")) {
                    LaunchQrScanner();
                }  else if (title.equals("Elloha Mobile - Cashing")) {
                    // Each script runs asynchronously, so these statics are not yet set when
                    // onReceivedTitle returns.
                    view.evaluateJavascript("document.getElementById('MetaDataIban').value;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            metaDataIban = s;
                        }
                    });

                    view.evaluateJavascript("document.getElementById('MetaDataContactEmail').value;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            metaDataContactEmail = s;
                        }
                    });

                    view.evaluateJavascript("document.getElementById('MetaDataEctName').value;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            metaDataEctName = s;
                        }
                    });

                    view.evaluateJavascript("document.getElementById('MetaDataContactName').value;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            metaDataContactName = s;
                        }
                    });

                    view.evaluateJavascript("document.getElementById('MetaDataContactPhone').value;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            metaDataContactPhone = s;
                        }
                    });

                    view.evaluateJavascript("document.getElementById('MetaDataContactAddress').value;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            metaDataContactAddress = s;
                        }
                    });

                    view.evaluateJavascript("document.getElementById('MetaDataIdParrain').value;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            metaDataIdParrain = s;
                        }
                    });
                }
            }
        });

        // Stays empty if encryption throws, and loadUrl then receives an empty string.
        String url = "";
        if (goToRedirection) {
            // The tokens are appended without URL-encoding.
            url = "https://beta.elloha.com/auth/auth-redirect?accessToken=" + accessToken + "&refreshToken=" + refreshToken;
            findViewById(R.id.webViewContainer).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        } else {
            findViewById(R.id.webViewContainer).setBackgroundColor(ContextCompat.getColor(this, R.color.darkBlueBg));
            // Credentials and timestamp are sent AES-encrypted in the "c" parameter
            String sourceString = login + ";" + pass + ";" + millis;
            try {
                byte[] raw = sourceString.getBytes("UTF8");
                // The key bytes use the platform default charset, while the plaintext above is
                // encoded as UTF-8.
                SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
                // PKCS7 padding fills to 16-byte blocks: a 20-byte plaintext becomes 32 bytes of
                // ciphertext, which Base64 turns into 44 characters.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
                byte[] encodedData = cipher.doFinal(raw);
                // NO_WRAP keeps the output on one line; its +, / and = characters are not
                // URL-encoded before going into the query.
                String b64Data = Base64.encodeToString(encodedData, Base64.NO_WRAP);
                // Locale.toString yields a form such as "fr_FR", and the zone ID a form such as
                // "Europe/Paris".
                String language = Locale.getDefault().toString();
                String tz = TimeZone.getDefault().getID();

                url = "https://app.elloha.com/mobile/login.aspx?c=" + b64Data + "&culture=" + language + "&LocalTimeZone=" + tz;
            } catch (GeneralSecurityException | UnsupportedEncodingException ignored) {
            }
        }
        webView1.loadUrl(url);
    }

    /**
     * The script sets a window flag so that running it again on the same document wraps nothing
     * twice. It wraps window.open twice: the inner wrapper sends any string URL to openInModal,
     * and the outer one catches blob: URLs first and passes all others to the inner one. A
     * capture-phase click listener walks up to the nearest anchor and intercepts blob: hrefs. Each
     * blob is fetched, read as a data URL and sent as JSON to downloadBlob; failures send an error
     * and the URL instead. window.print is routed to requestPrint.
     */
    private void injectWindowHooks(WebView webView1) {
        // When no filename is given and the MIME type is text/csv, the file is named "export.csv";
        // a name that already contains a dot keeps its own extension.
        String js = "(function() {"
                + "  if (window.__ellohaWindowOpenHooked) { return; }"
                + "  window.__ellohaWindowOpenHooked = true;"
                + "  var originalOpen = window.open;"
                + "  window.open = function(url, name, specs) {"
                + "    try {"
                + "      if (url && typeof url === 'string') {"
                + "        EllohaNative.openInModal(url);"
                + "        return null;"
                + "      }"
                + "    } catch(e) {}"
                + "    return originalOpen ? originalOpen.apply(window, arguments) : null;"
                + "  };"
                + "  var originalPrint = window.print;"
                + "  window.print = function() {"
                + "    try { EllohaNative.requestPrint(); return; } catch(e) {}"
                + "    try { return originalPrint && originalPrint.apply(window, arguments); } catch(e) {}"
                + "  };"
                + "  async function __ellohaSendBlobToNative(blobUrl, filenameHint) {"
                + "    try {"
                + "      var res = await fetch(blobUrl);"
                + "      var blob = await res.blob();"
                + "      var mime = blob.type || 'application/octet-stream';"
                + "      var reader = new FileReader();"
                + "      var dataUrl = await new Promise(function(resolve, reject) {"
                + "        reader.onerror = function() { reject(new Error('FileReader error')); };"
                + "        reader.onload = function() { resolve(reader.result); };"
                + "        reader.readAsDataURL(blob);"
                + "      });"
                + "      var filename = filenameHint || 'export';"
                + "      if (filename.indexOf('.') === -1) {"
                + "        if (mime === 'text/csv' || mime === 'application/vnd.ms-excel') filename += '.csv';"
                + "        else if (mime === 'application/pdf') filename += '.pdf';"
                + "      }"
                + "      try { EllohaNative.downloadBlob(JSON.stringify({ dataUrl: dataUrl, filename: filename, mime: mime })); } catch(e) {}"
                + "    } catch(e) {"
                + "      try { EllohaNative.downloadBlob(JSON.stringify({ error: String(e), url: blobUrl })); } catch(_) {}"
                + "    }"
                + "  }"
                + "  document.addEventListener('click', function(ev) {"
                + "    try {"
                + "      var el = ev.target;"
                + "      while (el && el.tagName && el.tagName.toLowerCase() !== 'a') { el = el.parentElement; }"
                + "      if (!el) return;"
                + "      var href = el.getAttribute('href') || '';"
                + "      if (href.indexOf('blob:') === 0) {"
                + "        ev.preventDefault();"
                + "        var filename = el.getAttribute('download') || el.getAttribute('data-filename') || null;"
                + "        __ellohaSendBlobToNative(href, filename);"
                + "      }"
                + "    } catch(e) {}"
                + "  }, true);"
                + "  var __ellohaOriginalOpen2 = window.open;"
                + "  window.open = function(url, name, specs) {"
                + "    try {"
                + "      if (url && typeof url === 'string' && url.indexOf('blob:') === 0) {"
                + "        __ellohaSendBlobToNative(url, null);"
                + "        return null;"
                + "      }"
                + "    } catch(e) {}"
                + "    return __ellohaOriginalOpen2 ? __ellohaOriginalOpen2.apply(window, arguments) : null;"
                + "  };"
                + "})();";
        // evaluateJavascript must run on the UI thread; runOnUiThread runs at once when already on
        // it.
        runOnUiThread(() -> webView1.evaluateJavascript(js, null));
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request code is handled; other request codes are ignored.
        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // An empty result array, as when the request is cancelled, counts as a denial and
                // shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(WebViewActivity.this, ScanActivity.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, getResources().getString(R.string.app_permission_camera), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Without camera permission it only asks for it, and onRequestPermissionsResult opens the
     * scanner once granted; otherwise it opens ScanActivity directly.
     */
    public void LaunchQrScanner() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    ZBAR_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(WebViewActivity.this, ScanActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        // This also runs right after onCreate, so on first start the else branch reloads the page
        // onCreate just requested.
        super.onResume();

        String currentUrl = webView1 != null ? webView1.getUrl() : null;
        boolean isOnLogout = (currentUrl != null && currentUrl.endsWith("logout.aspx"))
                || (currentUrl != null && currentUrl.endsWith("/auth/login"));

        // On logout or login pages it returns early, leaving notifications and the cleared session
        // untouched.
        if (isOnLogout) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted.
        notificationManager.cancelAll();
        // A non-empty scanned code is loaded once and then reset to "", so the next resume reloads
        // instead of sending it again.
        if (!ContextService.scanCode.equals("")) {
            String code = ContextService.scanCode;
            code = Uri.encode(code, ALLOWED_URI_CHARS);
            Log.d("code", ContextService.scanCode);
            String url = "https://app.elloha.com/mobile/zalnedex.aspx?code=" + code;
            Log.d("url", url);
            webView1.loadUrl(url);
            ContextService.scanCode = "";
        } else if (returningFromShareSheet) {
            returningFromShareSheet = false;
        } else {
            webView1.reload();
        }
    }

    /**
     * Stops the current load and blanks the page, then clears history, cache, form data, every
     * cookie and all web storage; flush writes the cookie removal to storage.
     */
    private void clearWebViewSession(WebView webView) {
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearFormData();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookies(null);
        cookieManager.removeAllCookies(null);
        cookieManager.flush();

        WebStorage.getInstance().deleteAllData();
    }

    private class ZalnedexWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set true when each load starts and back to false in onPageFinished, so it stays true
            // while a page is loading.
            ContextService.setErrorLogin(true);
            View imageLoading = findViewById(R.id.imageLoading1);
            View webView1 = findViewById(R.id.WebView1);
            if (imageLoading != null) {
                imageLoading.setVisibility(View.VISIBLE);
            }
            if (webView1 != null) {
                webView1.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(view, Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }
        /**
         * The message/rfc822 type narrows the chooser to email apps; a null cc leaves EXTRA_CC
         * null.
         */
        private Intent newEmailIntent(String address, String subject, String body, String cc) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
            intent.setType("message/rfc822");
            return intent;
        }

        /**
         * Matches the bare domain or any subdomain; a host that ends in the same letters without
         * the dot does not match, and a null host counts as outside.
         */
        private boolean isEllohaHost(Uri uri) {
            String host = uri.getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("elloha.com") || host.endsWith(".elloha.com");
        }

        /**
         * Checks run in a fixed order: logout, booking host, mailto, tel, other hosts, then the
         * site's own hosts. Returning true stops the WebView's own load; after a failed intent the
         * method falls through to false, so the WebView tries the URL itself.
         */
        private boolean handleUri(final WebView view, final Uri uri) {
            String url = uri.toString();
            // Clears the session, blanks only the stored password so the login can be prefilled,
            // opens LoginActivity and finishes; commit writes synchronously before finish.
            if (url.endsWith("logout.aspx") || url.endsWith("/auth/login")) {
                clearWebViewSession(view);
                Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
                Context context = getApplicationContext();
                ObscuredSharedPreferences corePrefs = ObscuredSharedPreferences.getPrefs(context, getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                String login = corePrefs.getString("login", "");
                intent.putExtra("login", login);
                SharedPreferences.Editor editor = corePrefs.edit();
                editor.putString("pass", "");
                editor.commit();
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                return true;
            } else if ("https".equalsIgnoreCase(uri.getScheme()) && "reservation.elloha.com".equalsIgnoreCase(uri.getHost())) {
                Intent intent = new Intent(WebViewActivity.this, WebViewBeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("urlBe", url);
                startActivity(intent);
                overridePendingTransition(0, 0);
                view.stopLoading();
                return true;
            } else if (MailTo.isMailTo(url)) {
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                try {
                    startActivity(i);
                    return true;
                } catch (Exception ex) {
                    Toast.makeText(WebViewActivity.this, getResources().getString(R.string.app_no_email_app), Toast.LENGTH_SHORT).show();
                }
            } else if (url.startsWith("tel:")) {
                // Removes spaces, so "tel:01 23" becomes "tel:0123"; ACTION_DIAL opens the dialer
                // without placing the call.
                Uri telephone = Uri.parse(url.replace(" ", ""));
                Intent intent = new Intent(Intent.ACTION_DIAL, telephone);
                try {
                    startActivity(intent);
                    return true;
                } catch (Exception ex) {
                    Toast.makeText(WebViewActivity.this, getResources().getString(R.string.app_no_call), Toast.LENGTH_SHORT).show();
                }
            } else if (!isEllohaHost(uri)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(browserIntent);
                    return true;
                } catch (Exception ex) {
                    Toast.makeText(WebViewActivity.this, getResources().getString(R.string.app_no_browser), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Links within the domain are loaded with loadUrl in this same WebView, and true
                // is returned.
                view.loadUrl(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            findViewById(R.id.imageLoading1).setVisibility(View.GONE);
            findViewById(R.id.WebView1).setVisibility(View.VISIBLE);
            String login;
            String pass;
            Context context = getApplicationContext();
            ObscuredSharedPreferences corePrefs = ObscuredSharedPreferences.getPrefs(context, getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
            // Each new document loses the hooks, so they are injected after every finished page.
            injectWindowHooks(view);
            String finalCurrentUrl = view.getUrl();
            // On logout or login pages the stored password and idOi are blanked, each through its
            // own editor and commit.
            if (finalCurrentUrl != null && (finalCurrentUrl.endsWith("logout.aspx") || finalCurrentUrl.endsWith("/auth/login"))) {
                SharedPreferences.Editor editor = corePrefs.edit();
                editor.putString("pass", "");
                editor.commit();
                SharedPreferences.Editor editor2 = corePrefs.edit();
                editor2.putString("idOi", "");
                editor2.commit();
            } else {
                // On every other finished page, the login and password from the launching intent
                // are written to the preferences again.
                Intent intent = getIntent();
                login = intent.getStringExtra("login");
                pass = intent.getStringExtra("pass");
                SharedPreferences.Editor editor = corePrefs.edit();
                editor.putString("login", login);
                editor.commit();
                SharedPreferences.Editor editor2 = corePrefs.edit();
                editor2.putString("pass", pass);
                editor2.commit();
                // The ContextService flag makes the topic subscription run only on the first
                // finished page until that flag is set again; the success listener does nothing.
                if (ContextService.getFirstLoadWebView()) {
                    ContextService.setFirstLoadWebView(false);
                    FirebaseMessaging.getInstance().subscribeToTopic(idOi)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                }
                            });
                }
            }
            ContextService.setErrorLogin(false);
        }
    }



}
