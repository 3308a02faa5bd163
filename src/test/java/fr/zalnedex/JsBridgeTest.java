/*
 * Robolectric tests of the object that WebViewActivity registers on WebView1 as EllohaNative,
 * called here the way page script would call it. @Before opens the portal with goToElloha3000
 * true, clears the static returningFromShareSheet flag and fetches the bridge. The PDF test serves
 * a generated three-page file from a loopback HttpServer and follows the paged dialog through
 * opening, paging, printing, a 404 and a dismiss before the answer arrives. The other tests cover
 * a blank URL, print job names, saving and sharing a data-URL download, and an error payload.
 */
package fr.zalnedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.sun.net.httpserver.HttpServer;

import fr.zalnedex.stubs.ShadowPrintManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private WebViewActivity activity;
    private WebView webView;
    private EllohaJsBridge bridge;

    @Before
    public void openThePortal() {
        TestSupport.startFirebase();
        // The flag is static, so it is reset before each test. Otherwise a share in one test would
        // leave it true for blobErrorIsOnlyLogged.
        WebViewActivity.returningFromShareSheet = false;
        Intent intent = new Intent(TestSupport.app(), WebViewActivity.class).putExtra("goToElloha3000", true);
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.WebView1);
        bridge = (EllohaJsBridge) shadowOf(webView).getJavascriptInterface("EllohaNative");
    }

    private DialogFragment pdfDialog() {
        // Returns null while no PDF dialog is shown under this tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EllohaPdfDialog");
    }

    private TextView pageLabel() {
        ViewPager2 pager = TestSupport.find(pdfDialog().getDialog().getWindow().getDecorView(), ViewPager2.class);
        // The page label is the first child of the pager's parent. It is null until the pager
        // exists in the dialog.
        return pager == null ? null : (TextView) ((android.view.ViewGroup) pager.getParent()).getChildAt(0);
    }

    @Test
    public void pdfOpensPageByPageAndPrintsTheSameBytes() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            // Three blank pages, so the label starts at "Page 1 / 3".
            for (int i = 0; i < 3; i++) document.addPage(new PDPage());
            document.save(pdf);
        }
        CompletableFuture<Void> answer = new CompletableFuture<>();
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // /slow.pdf blocks its server thread until answer completes, so the dialog can be
            // closed while its download is still waiting.
            if (exchange.getRequestURI().getPath().equals("/slow.pdf")) answer.join();
            boolean found = exchange.getRequestURI().getPath().equals("/facture.pdf");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? pdf.size() : -1);
            if (found) exchange.getResponseBody().write(pdf.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            bridge.openInModal(base + "/facture.pdf");
            // The download runs off the main thread, so the test polls until the dialog, the pager
            // and a visible label all exist.
            TestSupport.waitFor(() -> pdfDialog() != null && pageLabel() != null && pageLabel().getVisibility() == View.VISIBLE);
            assertEquals("Page 1 / 3", pageLabel().getText().toString());
            // false switches off smooth scrolling; idling the main looper then lets the label
            // update before it is read.
            TestSupport.find(pdfDialog().getDialog().getWindow().getDecorView(), ViewPager2.class).setCurrentItem(1, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Page 2 / 3", pageLabel().getText().toString());

            // printButton is a private field read by reflection. It must be enabled once the file
            // has loaded.
            View print = ReflectionHelpers.getField(pdfDialog(), "printButton");
            assertTrue(print.isEnabled());
            print.performClick();
            assertTrue(ShadowPrintManager.getLastJobName().endsWith(".pdf"));
            // The print job must receive exactly the bytes the server sent.
            assertArrayEquals(pdf.toByteArray(), ShadowPrintManager.getLastDocument());

            pdfDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowToast.reset();
            // Toasts are reset first, so the count only sees the failure toast for the 404.
            bridge.openInModal(base + "/missing.pdf");
            TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
            assertEquals("Impossible d'ouvrir le PDF", ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(pdfDialog());

            // Closed before the answer: no crash, no toast.
            Throwable[] crash = {null};
            // Uncaught exceptions on background threads are captured instead, so that a crash
            // after dismiss shows up in crash[0].
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
            ShadowToast.reset();
            bridge.openInModal(base + "/slow.pdf");
            TestSupport.waitFor(() -> pdfDialog() != null);
            DialogFragment dialog = pdfDialog();
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            // The server answers only after the dialog is gone. Awaiting the dialog's executor,
            // sleeping and idling let any late callback run before the two checks.
            answer.complete(null);
            ((ExecutorService) ReflectionHelpers.getField(dialog, "executor")).awaitTermination(15, TimeUnit.SECONDS);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(crash[0]);
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            // Restores the handler and stops the server even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(null);
            server.stop(0);
        }
    }

    @Test
    public void blankUrlOpensNothing() {
        // A URL of only spaces must add no dialog.
        bridge.openInModal("  ");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pdfDialog());
    }

    @Test
    public void printJobIsNamedAfterThePageTitle() {
        webView.loadUrl(TestSupport.PORTAL + "facture.aspx");
        bridge.requestPrint();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected job name is the URL that was just loaded.
        assertEquals(TestSupport.PORTAL + "facture.aspx", ShadowPrintManager.getLastJobName());

        webView.loadUrl("");
        bridge.requestPrint();
        shadowOf(Looper.getMainLooper()).idle();
        // With an empty URL, the job name falls back to "Document".
        assertEquals("Document", ShadowPrintManager.getLastJobName());
    }

    @Test
    public void downloadedBlobIsSavedAndShared() throws Exception {
        // The filename's slash and colon become dashes, and the text/csv mime gives the .csv
        // extension, so "a/b:c" is saved as a-b-c.csv. The file holds the data URL's decoded
        // bytes, which the test expects to be "a,b".
        bridge.downloadBlob("{\"dataUrl\":\"data:text/csv;base64,YSxi\",\"filename\":\"a/b:c\",\"mime\":\"text/csv\"}");
        shadowOf(Looper.getMainLooper()).idle();

        File saved = new File(activity.getCacheDir(), "a-b-c.csv");
        assertEquals("a,b", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // The share is a chooser wrapping ACTION_SEND, with a content URI under the
        // fr.zalnedex.fileprovider authority and read permission, so the receiving app can open
        // the cache file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("fr.zalnedex.fileprovider", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(WebViewActivity.returningFromShareSheet);
    }

    @Test
    public void blobErrorIsOnlyLogged() {
        // The cache listing is taken before the call and compared after it, to show that an error
        // payload writes no file.
        String[] before = activity.getCacheDir().list();
        bridge.downloadBlob("{\"error\":\"TypeError: Failed to fetch\",\"url\":\"blob:x\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertArrayEquals(before, activity.getCacheDir().list());
        assertFalse(WebViewActivity.returningFromShareSheet);
    }
}
