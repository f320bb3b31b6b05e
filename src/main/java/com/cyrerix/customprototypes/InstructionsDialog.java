/*
 * Shows an HTML page inside an alert dialog through a WebView that has JavaScript enabled and
 * exposes the bridge object to page scripts as "Native". The URL defaults to a bundled asset. Both
 * the URL and the title are read only in onCreateDialog, so they must be set before the dialog is
 * created. The single button closes the dialog.
 */
package com.cyrerix.customprototypes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InstructionsDialog extends DialogFragment {
    WebView webView;
    Activity activity;
    AlertDialog dialog;
    JsCallback bridge;
    String title;

    String url = "file:///android_asset/html/instructions.html";

    public void setUrl(String url){
        this.url = url;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // The inflated view supplies the WebView and then becomes the dialog's content.
        View view = inflater.inflate(R.layout.web_wrapper, null);
        webView = view.findViewById(R.id.web_wrapper_content);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // nothing yet
            }
        });
        // Registered before loadUrl so that the first page load can already see Native.
        webView.addJavascriptInterface(bridge, "Native");
        webView.loadUrl(url);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
                // Add action buttons
                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Without a title the dialog shows no title bar text.
        if(title!=null) builder.setTitle(title);
        dialog = builder.create();
        return dialog;
    }

    public void setTitle(String title){
        this.title = title;
    }

    interface JsCallback {
        @JavascriptInterface
        void onLoad();
    }
}
