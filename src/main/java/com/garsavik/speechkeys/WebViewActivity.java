/*
 * Shows the page at the static url in a WebView, in a window 80 percent of the screen wide and
 * full height. It listens for a local broadcast only while resumed, and it finishes when paused.
 */
package com.garsavik.speechkeys;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WebViewActivity extends AppCompatActivity {

    /**
     * A null or empty value ends the activity.
     */
    static String url;
    WebView webView;
    CloseActivityReceiver receiver;

    public void handleDoneBtn(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(url==null || url.length()==0) finish();

        ///////////
        //GUI Setup
        ///////////
        setContentView(R.layout.activity_webview);
        webView=getWindow().getDecorView().findViewById(R.id.wv);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width=dm.widthPixels;

        // The cast truncates, so a 1080-pixel-wide screen gives an 864-pixel window.
        int windowWidth=(int)(width*0.80);

        getWindow().setLayout(windowWidth, WindowManager.LayoutParams.MATCH_PARENT);

        receiver=new CloseActivityReceiver(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("local_acitivity_broadcast"));

        // If the layout has no wv view, the activity ends instead.
        if(webView!=null) webView.loadUrl(url);
        else finish();
    }
}
