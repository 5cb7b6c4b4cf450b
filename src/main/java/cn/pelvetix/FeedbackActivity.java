/*
 * Collects feedback text and a contact string, validates them, and submits them through
 * RequestManager.feedback. The request callback classifies the reply itself and posts a private
 * MessageEntity with SUCCESS_WHAT or ERROR_WHAT. onMessageEvent runs on the main thread and closes
 * the progress dialog. It then either thanks the user and finishes or shows the error text. The
 * title bar's right button serves as the submit button.
 */
package cn.pelvetix;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvetix.delegate.ResponseDelegate;
import cn.pelvetix.network.RequestManager;

import com.alibaba.fastjson.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity{

    private static final int SUCCESS_WHAT=1;
    private static final int ERROR_WHAT=2;

    private TextView contentView;
    private TextView contactView;
    private String content;
    private String contact;
    /**
     * Created once in onCreate, so showMyDialog and closeDialog never see it null afterwards.
     */
    private ProgressDialog mDialog;
    private Button rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout comes first because BaseActivity.onCreate looks up the back and title views
        // in it.
        setContentView(R.layout.activity_feedback);
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        contentView= (TextView) findViewById(R.id.feedbackContentView);
        contactView= (TextView) findViewById(R.id.contactView);
        mDialog=new ProgressDialog(this);

        rightButton=(Button)findViewById(R.id.rightButton);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText("提交");
        rightButton.setOnClickListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId()==R.id.rightButton){
            content=contentView.getText().toString();
            contact=contactView.getText().toString();
            // Checks run in order and stop at the first failure: empty content, then content over
            // 140 chars, then empty contact. Length is String.length, so 140 characters pass and
            // 141 are rejected.
            if(TextUtils.isEmpty(content)){
                Toast.makeText(getApplicationContext(),"反馈内容不能为空",Toast.LENGTH_LONG).show();
                return;
            }
            if(content.length()>140){
                Toast.makeText(getApplicationContext(),"反馈内容在140字以内",Toast.LENGTH_LONG).show();
                return;
            }
            if(TextUtils.isEmpty(contact)){
                Toast.makeText(getApplicationContext(),"请输入正确的联系方式",Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog stays up until onMessageEvent closes it on either result.
            showMyDialog("正在提交...");
            feedback();


        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEntity entity){
        closeDialog();
        int what=entity.what;
        switch (what){
            case SUCCESS_WHAT:
                Toast.makeText(this,"谢谢您提交的宝贵意见",Toast.LENGTH_LONG).show();
                finish();
                break;
            case ERROR_WHAT:
                String str=(String)entity.obj;
                Toast.makeText(this,str,Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * 反馈请求
     */
    private void feedback(){
        RequestManager.feedback(contact, content, new ResponseDelegate() {
            @Override
            public void OnSuccess(String data) {
                // An empty body counts as failure. A body containing addFeedbackActionResponse is
                // success. Otherwise the user is shown the errorResponse code, not its message.
                if(!TextUtils.isEmpty(data)){
                    JSONObject jsonObject=JSONObject.parseObject(data);
                    if(jsonObject.containsKey("addFeedbackActionResponse")){
                        EventBus.getDefault().post(new MessageEntity(SUCCESS_WHAT,null));
                    }else{
                        JSONObject errorJson=jsonObject.getJSONObject("errorResponse");
                        String code=errorJson.getString("code");
                        EventBus.getDefault().post(new MessageEntity(ERROR_WHAT,code));
                    }
                }else{
                    EventBus.getDefault().post(new MessageEntity(ERROR_WHAT,"提交失败"));
                }

            }

            @Override
            public void OnError(String error) {
                // Transport errors are reported with a fixed text instead of the error string from
                // RequestManager.
                EventBus.getDefault().post(new MessageEntity(ERROR_WHAT,"提交失败"));
            }
        });
    }

    private void showMyDialog(String msg){
        mDialog.setMessage(msg);
        // If the dialog is already visible, only its message changes.
        if(!mDialog.isShowing()){
            mDialog.show();
        }
    }

    private void closeDialog(){
        if(mDialog!=null&&mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    /**
     * 描述:EventBus消息事件
     */
    private class MessageEntity {
        /**
         * what holds SUCCESS_WHAT or ERROR_WHAT; obj is the text to show, and is null on success.
         */
        public int what;
        public Object obj;

        MessageEntity(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }
    }
}
