/*
 * Shows one news channel page from the app server in a WebView built in code, and opens each link
 * tapped inside it in WebActivity instead of navigating in place. The page URL is SERVER_URL +
 * "news?channelId=" + the channelId argument, so the fragment must be given arguments; for
 * channelId 3 it loads SERVER_URL + "news?channelId=3".
 */
package cn.pelvetix.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.pelvetix.WebActivity;
import cn.pelvetix.utils.Constants;
import cn.pelvetix.views.YYWebView;

/**
 * 资讯频道页面,参数channelId为频道
 */
public class InfoFragment extends Fragment {
    private YYWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new YYWebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(getActivity().getApplicationContext(), WebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                // Returning true stops this view from loading the link, so the channel page stays
                // put; only url is passed, without titleText.
                return true;
            }
        });
        webView.loadUrl(Constants.SERVER_URL + "news?channelId=" + getArguments().getInt("channelId"));
        return webView;
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        super.onDestroyView();
    }
}
