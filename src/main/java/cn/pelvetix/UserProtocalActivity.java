/*
 * Shows the user agreement screen, setting its layout before BaseActivity's onCreate and its title
 * after it.
 */
package cn.pelvetix;

import android.os.Bundle;

/**
 * 用户协议
 */
public class UserProtocalActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_protocal);
        super.onCreate(savedInstanceState);
        setTitle("用户协议");
    }
}
