/*
 * Shows a URL in a full-size WebView inside an AlertDialog hosted by a DialogFragment. show()
 * stores the URL in the fragment's arguments and adds the fragment. onCreateDialog reads the URL
 * back, sets up the WebView, and wraps it in a dialog with a close button.
 */
package fr.zalnedex;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class EllohaModalWebViewDialogFragment extends DialogFragment {

    private static final String ARG_URL = "arg_url";

    /**
     * Returns without showing anything for an activity that is not a FragmentActivity, since only
     * those have a support FragmentManager. commitAllowingStateLoss lets the call go through even
     * after the state has been saved.
     */
    public static void show(Activity activity, String url) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        EllohaModalWebViewDialogFragment dialog = new EllohaModalWebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        dialog.setArguments(args);

        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        fm.beginTransaction()
                .add(dialog, "EllohaModalWebView")
                .commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Keeping the URL in the arguments lets it survive when the fragment is recreated. A null
        // URL leaves the WebView blank.
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;

        WebView webView = new WebView(requireContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // CookieManager is a process-wide singleton, so accepting cookies here also applies to
        // other WebViews in the app. Third-party cookies are enabled for this WebView only.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        if (url != null) {
            webView.loadUrl(url);
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(webView)
                .setNegativeButton("Fermer", (d, w) -> dismissAllowingStateLoss())
                .create();

        // Tapping outside the dialog or pressing Fermer closes it. The button uses
        // dismissAllowingStateLoss, so closing still works after the state has been saved.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
