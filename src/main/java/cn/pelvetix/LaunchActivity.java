/*
 * Shows a splash layout and waits three seconds on a background thread. It then opens
 * GuideActivity the first time, recording that in the yunying preferences, or MainActivity
 * afterwards, and finishes. Nothing opens if the activity is already finishing when the wait ends,
 * or if the thread is interrupted.
 */
package cn.pelvetix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LaunchActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        forward();
    }

    private void forward(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    if(isFinishing()){
                        return;
                    }
                    // A missing flag defaults to true, so a fresh install shows the guide. The
                    // flag is set to false before navigating.
                    boolean isShowGuide=getSharedPreferences("yunying",MODE_PRIVATE).getBoolean("isShowGuide",true);
                    if(isShowGuide){
                        getSharedPreferences("yunying",MODE_PRIVATE).edit().putBoolean("isShowGuide",false).commit();
                        startActivity(new Intent(getApplicationContext(),GuideActivity.class));
                    }else{
                        startActivity(new Intent(getApplicationContext(),MainActivity.class));
                    }
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
