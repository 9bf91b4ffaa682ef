/*
 * Shows the privacy policy page in a WebView, with a progress bar and a connectivity check.
 * onCreate only configures the WebView, and onResume decides each time the screen returns. With no
 * connection it hides the bar and offers system settings in a dialog; otherwise it shows the bar
 * and starts the load. The client hides the bar when a page finishes and toasts the error
 * description when a load fails.
 */
package com.renterio.offapop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renterio.offapop.utils.ConnectivityChecker;

public class PrivacyPolicy extends AppCompatActivity{

    ProgressBar progressBar;
    ConnectivityChecker connectivityChecker;
    AlertDialog.Builder dialogBuilder;
    Toolbar toolbar;
    TextView toolbarTitle;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Privacy Policy");

        progressBar = (ProgressBar) findViewById(R.id.progress);

        connectivityChecker = new ConnectivityChecker(PrivacyPolicy.this);

        webView = (WebView) findViewById(R.id.privacyPolicyWebView);
        // Cache and history are cleared first, so the page is fetched again rather than served
        // from an earlier copy.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(PrivacyPolicy.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on every resume, coming back from the settings screen opened below
        // checks the connection again and loads the page once it is back.
        if(!connectivityChecker.isConnected()){
            progressBar.setVisibility(View.GONE);
            dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(PrivacyPolicy.this, R.style.progressDialgTheme));
            dialogBuilder.setTitle(PrivacyPolicy.this.getResources().getString(R.string.internet_title));
            dialogBuilder.setMessage(PrivacyPolicy.this.getResources().getString(R.string.internet_message));
            dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(intent);
                    dialogInterface.dismiss();
                }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling only closes the dialog; the page stays unloaded until the next
                    // resume finds a connection.
                    dialogInterface.dismiss();
                }
            });
            dialogBuilder.show();
        }else {
            progressBar.setVisibility(View.VISIBLE);
            this.webView.loadUrl("http:policy.example:8080/app/privacypolicy.html");
        }
    }
}
