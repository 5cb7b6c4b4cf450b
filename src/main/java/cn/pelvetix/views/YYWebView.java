/*
 * Plain WebView subclass with the code and XML-inflation constructors, created in code by
 * InfoFragment and from a layout by WebActivity.
 */
package cn.pelvetix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 应用内的网页视图
 */
public class YYWebView extends WebView {

    public YYWebView(Context context) {
        super(context);
    }

    public YYWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
