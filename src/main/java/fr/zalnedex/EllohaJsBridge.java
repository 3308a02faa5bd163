/*
 * Exposes three methods that JavaScript in a WebView can call: open a URL in a modal, print the
 * WebView's page, and save a base64 data URL to the cache directory before offering it through a
 * share chooser. JavaScript calls arrive on a background thread, so each method does its work on
 * the activity's UI thread through runOnUiThread. Every method uses the activity and the WebView
 * that the constructor stores in final fields.
 */
package fr.zalnedex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class EllohaJsBridge {

    private final Activity activity;
    private final WebView webView;

    public EllohaJsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * A null or blank URL is dropped before any UI work is scheduled. Any other URL is passed
     * unchanged to EllohaPdfDialogFragment.show on the UI thread.
     */
    @JavascriptInterface
    public void openInModal(String url) {
        if (url == null || url.trim().isEmpty()) return;
        activity.runOnUiThread(() -> EllohaPdfDialogFragment.show(activity, url));
    }

    /**
     * The WebView's title becomes the print job name, or "Document" when the title is null or
     * empty. If the print service is unavailable, the request is silently ignored.
     */
    @JavascriptInterface
    public void requestPrint() {
        activity.runOnUiThread(() -> {
            PrintManager printManager = (PrintManager) activity.getSystemService(Activity.PRINT_SERVICE);
            if (printManager == null) return;

            String jobName = (webView.getTitle() != null && !webView.getTitle().isEmpty())
                    ? webView.getTitle()
                    : "Document";

            // An empty builder sets no paper or colour preferences, so those choices are left to
            // the system print dialog.
            PrintAttributes attrs = new PrintAttributes.Builder().build();
            printManager.print(jobName,
                    webView.createPrintDocumentAdapter(jobName),
                    attrs);
        });
    }

    /**
     * Expects JSON with dataUrl, plus an optional filename (default export.csv) and mime (default
     * text/csv), or an error field that is only logged. Any parse, decode or I/O failure is caught
     * and logged, so the JavaScript side gets no result in either case.
     */
    @JavascriptInterface
    public void downloadBlob(String payload) {
        if (payload == null || payload.trim().isEmpty()) return;

        activity.runOnUiThread(() -> {
            try {
                JSONObject obj = new JSONObject(payload);

                // Cas erreur remontée par le JS
                if (obj.has("error")) {
                    Log.e("EllohaJsBridge", "downloadBlob error: " + obj.optString("error"));
                    return;
                }

                String dataUrl = obj.optString("dataUrl", null);
                String filename = obj.optString("filename", "export.csv");
                String mime = obj.optString("mime", "text/csv");

                // If dataUrl is missing, or has no comma to split the header from the data, the
                // call ends without writing a file.
                if (dataUrl == null) return;
                int comma = dataUrl.indexOf(',');
                if (comma < 0) return;

                // Everything after the first comma is treated as base64, so for
                // "data:text/csv;base64,QUJD" b64 is "QUJD". The MIME type in the header is
                // ignored in favour of the mime field.
                String b64 = dataUrl.substring(comma + 1);
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                // Slashes and colons become dashes, so "sales/q1" becomes "sales-q1". Because that
                // name has no dot and mime is text/csv, it becomes "sales-q1.csv". A name that
                // already has a dot is kept as is, and other MIME types get no extension.
                String safeName = filename.replace("/", "-").replace(":", "-");
                if (!safeName.contains(".")) {
                    if ("text/csv".equalsIgnoreCase(mime) || "application/vnd.ms-excel".equalsIgnoreCase(mime)) {
                        safeName += ".csv";
                    } else if ("application/pdf".equalsIgnoreCase(mime)) {
                        safeName += ".pdf";
                    }
                }
                // Each save overwrites any earlier cached file with the same name.
                // Try-with-resources closes the stream even if the write throws.
                File outFile = new File(activity.getCacheDir(), safeName);
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(data);
                    fos.flush();
                }

                // Obtenir une Uri partageable (FileProvider)
                Uri uri;
                try {
                    // The authority is the package name plus ".fileprovider". getUriForFile throws
                    // when no matching provider covers the file, and the catch then falls back to
                    // a file Uri.
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", outFile);
                } catch (Exception e) {
                    // Si le provider n'est pas configuré, fallback sur Uri.fromFile
                    uri = Uri.fromFile(outFile);
                }

                // Ouvrir le chooser pour partager / enregistrer
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(mime != null ? mime : "text/csv");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // This flag grants the app picked in the chooser read access to the content Uri.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Signale le retour depuis la feuille de partage
                WebViewActivity.returningFromShareSheet = true;
                // The flag is set before the chooser starts, so it is already in place when this
                // activity leaves the foreground.
                activity.startActivity(Intent.createChooser(share, "Partager"));

            } catch (Exception e) {
                Log.e("EllohaJsBridge", "downloadBlob exception", e);
            }
        });
    }
}
