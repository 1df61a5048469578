package com.telravio.eduportlms;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page given by the "url" extra (ChapterActivity passes a document viewer link of a
 * lesson's attachment) in a WebView with JavaScript on. Back leaves the screen.
 */
public class PdfActivity extends AppCompatActivity {

    private WebView wvPdf;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        // Null when the extra is missing; the WebView then stays blank but the screen still opens.
        url = getIntent().getStringExtra("url");

        wvPdf = findViewById(R.id.wvPdf);
        wvPdf.getSettings().setJavaScriptEnabled(true);
        // Pages and their redirects open inside the WebView, not in a browser.
        wvPdf.setWebViewClient(new WebViewClient());
        if (url != null) {
            wvPdf.loadUrl(url);
        }
    }
}
