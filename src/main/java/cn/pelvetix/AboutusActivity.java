/*
 * Shows the static about-us layout titled 关于我们, setting the content view before calling
 * BaseActivity's onCreate.
 */
package cn.pelvetix;

import android.os.Bundle;

/**
 * 关于我们
 */
public class AboutusActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_aboutus);
        super.onCreate(savedInstanceState);
        setTitle("关于我们");
    }
}
