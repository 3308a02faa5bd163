/*
 * Shows the URL from the "urlBe" extra in its own WebView with JavaScript and DOM storage on,
 * below a title label and two buttons that both close the activity without animation.
 */
package fr.zalnedex;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewBeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_be);

        // Applies the icon font to the icon views inside the main layout.
        Typeface font = FontManager.getTypeface(getApplicationContext(), "fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.mainLayout), font);

        TextView lblTitle = findViewById(R.id.lblTitle);
        Button closeButton = findViewById(R.id.close);
        Button chevronButton = findViewById(R.id.chevron);

        Typeface typeFace = Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf");
        lblTitle.setTypeface(typeFace);

        Intent intent = getIntent();
        String urlBe = intent.getStringExtra("urlBe");
        Log.d("BE", urlBe);
        final WebView webView = findViewById(R.id.WebViewBe);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.loadUrl(urlBe);

        // Either button may be missing from the layout, so each listener is attached only when its
        // view exists.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overridePendingTransition(0,0);
                    finish();
                }
            });
        }

        if (chevronButton != null) {
            chevronButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overridePendingTransition(0,0);
                    finish();
                }
            });
        }
    }
}
