/*
 * Shows the nearby tab as a web page loaded into a YYWebView, with a progress bar that fills while
 * the page loads and hides at 100. JavaScript, DOM storage, a database and an app cache under the
 * app's files directory are turned on before loading. Every link the page follows opens in a new
 * WebActivity, not in this view. onDestroyView detaches the clients and destroys the view.
 */
package cn.pelvetix.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pelvetix.R;
import cn.pelvetix.WebActivity;
import cn.pelvetix.utils.LogUtil;
import cn.pelvetix.views.YYWebView;

public class NearbyFragment extends Fragment {
    private static final String URL = "http://m.2345.com/?lm_4";
    private ProgressBar progressBar;
    private YYWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby, container, false);
        view.findViewById(R.id.backButton).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.titleTextView)).setText("周边");
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView = (YYWebView) view.findViewById(R.id.webView);
        //设置当前webView属性
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //支持数据库存储
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // One folder under the app's private files directory serves as both the app cache path and
        // the database path.
        String path = getActivity().getFilesDir().getAbsolutePath() + "/webcach";
        LogUtil.print(path);
        webView.getSettings().setAppCachePath(path);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabasePath(path);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar is hidden once progress reaches 100.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(getActivity().getApplicationContext(), WebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }
        });
        webView.loadUrl(URL);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clients are detached before destroy so later callbacks do not reach progressBar or
        // getActivity; the field is nulled to drop the reference to the destroyed view.
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }
}
