/*
 * Signs a user in with a mobile number and an SMS code. The code button checks the number and asks
 * RequestManager for a code. The submit button checks the agreement box and both fields, then
 * sends a login request. Both request callbacks post a private MessageEntity to EventBus.
 * onMessageEvent runs on the main thread, closes the shared progress dialog and branches on the
 * what value. A successful login stores the phone and password fields in the userInfo preferences,
 * returns RESULT_OK and finishes; other replies are shown as toasts.
 */
package cn.pelvetix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.pelvetix.delegate.ResponseDelegate;
import cn.pelvetix.models.UserEntity;
import cn.pelvetix.network.RequestManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 使用手机登录,没有账号先注册
 */
public class AccountLoginActivity extends BaseActivity{

    /**
     * Event codes carried in MessageEntity.what. onMessageEvent branches on them, so each value
     * must stay distinct within this class.
     */
    private static final int ERROR_WHAT=1;
    private static final int GET_PASSWORD_WHAT=2;
    private static final int REQUEST_LOGIN_WHAT=3;
    private EditText phoneNumberView;
    private EditText smsPasswordView;

    private Button passwordButton;
    private Button loginButton;
    private CheckBox protocalCheckBox;
    private View protocalTextView;

    /**
     * Shared between the click handlers and onMessageEvent. A login success stores whatever these
     * hold at that moment, so they reflect the latest click or code response.
     */
    private String phone=null;
    private String password=null;

    /**
     * Created on the first request and then reused for both the code and the login requests.
     * closeDialog hides it when any event arrives.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate because BaseActivity.onCreate looks up the back
        // button in it. In the reverse order the back button would get no listener.
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);
        setTitle("登录");

        phoneNumberView=(EditText)findViewById(R.id.mobileEditText);
        smsPasswordView=(EditText)findViewById(R.id.codeEditText);
        passwordButton=(Button)findViewById(R.id.codeButton);
        loginButton=(Button)findViewById(R.id.submitButton);
        protocalCheckBox=(CheckBox)findViewById(R.id.protocalCheckBox);
        protocalTextView=findViewById(R.id.protocalButton);
        passwordButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        protocalTextView.setOnClickListener(this);
        // Pairs with the unregister in onDestroy. Without it onMessageEvent never receives the
        // request results.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Lets BaseActivity finish the screen when the back button is tapped.
        super.onClick(v);
        int id=v.getId();
        if(id==R.id.codeButton){
            phone=phoneNumberView.getText().toString();
            if(phone==null||"".equals(phone.trim())){
                Toast.makeText(this,"请输入正确的手机号码!",Toast.LENGTH_LONG).show();
                return;
            }
            // Accepts 11 digits starting with 13, 15 or 18, where the digit after 15 may be
            // anything but 4. For example 13812345678 matches, while 15412345678 and the ten-digit
            // 1381234567 do not.
            Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
            Matcher m = p.matcher(phone);
            if(m.matches()){
                requestPassword();
            }else{
                Toast.makeText(this,"请输入正确的手机号码!",Toast.LENGTH_LONG).show();
            }
        }else if(id==R.id.submitButton){
            // Login proceeds only with the agreement box ticked. Here the phone is checked only
            // for emptiness, not against the pattern used by the code button.
            if(protocalCheckBox.isChecked()){
                phone=phoneNumberView.getText().toString();
                if(phone==null||"".equals(phone.trim())){
                    Toast.makeText(this,"请输入正确的手机号码!",Toast.LENGTH_SHORT).show();
                    return;
                }
                UserEntity user=new UserEntity();
                user.setMobile(phone);

                String code=smsPasswordView.getText().toString();
                if(code==null||"".equals(code.trim())){
                    Toast.makeText(this,"请输入验证码!",Toast.LENGTH_LONG).show();
                    return;
                }
                password=code;
                user.setPassword(code);
                user.setApMac("000000000000");
                user.setUserMac("000000000000");
                user.setUserIp("10.0.0.0");
                if(mDialog==null){
                    mDialog = ProgressDialog.show(this, "", "正在登录...");
                }else{
                    mDialog.setMessage("正在登录...");
                    mDialog.show();
                }
                requestLogin(user);
                loginButton.setEnabled(true);
            }else{
                Toast.makeText(this,"请遵守用户协议！",Toast.LENGTH_SHORT).show();
            }
        }else if(id==R.id.protocalButton){
            Intent intent=new Intent(this,UserProtocalActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Runs on the main thread whatever thread RequestManager calls back on, so toasts and the
     * dialog can be touched here. The dialog is closed first for every event, error or not.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEntity message) {
        closeDialog();
        int what=message.what;
        Object obj=message.obj;

        if(what==ERROR_WHAT){
            Toast.makeText(this,(String)obj,Toast.LENGTH_SHORT).show();
        } else if(what==GET_PASSWORD_WHAT){//获取短信验证码
            String result=(String)obj;
            // A body containing addUserActionResponse means the code request was handled. Any
            // other body is read as an errorResponse, and its message and code are shown joined
            // together.
            JSONObject resultJson= JSON.parseObject(result);
            if(resultJson.containsKey("addUserActionResponse")){
                JSONObject responseJson=resultJson.getJSONObject("addUserActionResponse");
                boolean sendResult=responseJson.getBoolean("sendResult");
                if(sendResult){
                    Toast.makeText(this,"短信发送成功!",Toast.LENGTH_SHORT).show();
                    // Replaces the password field with the value from the response's user object.
                    // A later submit overwrites it again with the typed code.
                    password = responseJson.getJSONObject("user").getString("password");
                }else{
                    Toast.makeText(this,"短信发送失败,请重试!",Toast.LENGTH_SHORT).show();
                }
            }else{
                JSONObject errorJson=resultJson.getJSONObject("errorResponse");
                String msg = errorJson.getString("message");
                String code = errorJson.getString("code");
                Toast.makeText(this,msg+code,Toast.LENGTH_SHORT).show();
            }
        } else if(what==REQUEST_LOGIN_WHAT){
            String result=(String)obj;
            JSONObject resultJson=JSON.parseObject(result);
            if(resultJson.containsKey("userAuthActionResponse")){
                /**
                 * 保存登陆信息
                 */

                SharedPreferences sp=getSharedPreferences("userInfo",MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.putString("userMobile",phone);
                editor.putString("userPassword",password);
                // commit writes synchronously before setResult and finish, so the phone and
                // password are saved by the time the caller gets RESULT_OK.
                editor.commit();
                setResult(RESULT_OK);
                finish();
            } else {
                JSONObject errorJson=resultJson.getJSONObject("errorResponse");
                String msg = errorJson.getString("message");
                String code = errorJson.getString("code");
                Toast.makeText(this,msg+code,Toast.LENGTH_SHORT).show();
            }


        }


    }




    /*-----------------------------------------http request----------------------------------*/

    //请求短信验证码
    private void requestPassword() {

        if(mDialog==null){
            mDialog = ProgressDialog.show(this, "", "正在获取验证码...");
        }else{
            mDialog.setMessage("正在获取验证码...");
            mDialog.show();
        }

        // Both callbacks only post an event; all UI work happens in onMessageEvent.
        RequestManager.requestSMSCode(phone, new ResponseDelegate() {
            @Override
            public void OnSuccess(String data) {
                EventBus.getDefault().post(new MessageEntity(GET_PASSWORD_WHAT,data));
            }
            @Override
            public void OnError(String error) {
                EventBus.getDefault().post(new MessageEntity(ERROR_WHAT,error));
            }
        });
    }

    //使用手机号码和验证码登录
    private void requestLogin(UserEntity user){
        // The progress dialog is shown by onClick before this call, not here.
        RequestManager.requestLogin(user, new ResponseDelegate() {
            @Override
            public void OnSuccess(String data) {
                EventBus.getDefault().post(new MessageEntity(REQUEST_LOGIN_WHAT,data));
            }
            @Override
            public void OnError(String error) {
                EventBus.getDefault().post(new MessageEntity(ERROR_WHAT,error));
            }
        });
    }

    private void closeDialog(){
        if(mDialog!=null&&mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    /**
     * Each activity declares its own inner MessageEntity. EventBus delivers by event class, so
     * these events reach only this activity's subscriber.
     */
    private class MessageEntity{
        public int what;
        public Object obj;

        MessageEntity(int what,Object obj){
            this.what=what;
            this.obj=obj;
        }
    }
}
