/*
 * Common base for screens. Before the activity is created it initialises the map SDK and installs
 * leak detection once per process. It also wires the layout's back button to finish and sets the
 * title text. Subclasses must call setContentView before super.onCreate, since the back button and
 * title views are looked up in that layout.
 */
package cn.pelvetix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class BaseActivity extends Activity implements View.OnClickListener {

    public final static String TAG = "BaseActivity";
    private  View backView;

    //内存泄露检测
    private static RefWatcher refWatcher=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SDKInitializer.initialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        backView=findViewById(R.id.backButton);
        if(backView!=null){
            backView.setOnClickListener(BaseActivity.this);
        }
        // refWatcher is static, so install runs only for the first activity created in the
        // process.
        if(refWatcher==null){
            refWatcher= LeakCanary.install(getApplication());
        }
    }

    /**
     * 隐藏返回按钮
     */
    public void hideBackButton(){
        if(backView!=null){
            backView.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        TextView titleText=(TextView)findViewById(R.id.titleTextView);
        titleText.setText(title);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.backButton){
            finish();
        }
    }
}
