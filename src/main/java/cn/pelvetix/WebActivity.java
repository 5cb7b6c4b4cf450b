/*
 * Loads the page named by the url extra into a JavaScript-enabled YYWebView and titles the screen
 * from the titleText extra. A plain WebViewClient keeps followed links inside this view instead of
 * handing them to a browser.
 */
package cn.pelvetix;

import android.os.Bundle;
import android.webkit.WebViewClient;

import cn.pelvetix.views.YYWebView;

/**
 * 网页:显示extra "url"的页面,标题为extra "titleText"
 */
public class WebActivity extends BaseActivity {
    private YYWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("titleText"));
        webView = (YYWebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
