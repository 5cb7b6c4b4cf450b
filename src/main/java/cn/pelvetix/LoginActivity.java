/*
 * A sign-in screen for a network portal: the user enters a phone number, asks for an SMS code,
 * then submits the code to log in. Both requests go through PortalManager, chosen by the user's
 * ssid, and their callbacks post a MessageEntity on EventBus. onMessageEvent receives that event
 * on the main thread, closes the progress dialog and parses the reply. A successful login saves
 * the number and password in preferences, sends the "userLogin" broadcast and finishes with
 * RESULT_OK. The fields phone, password and user are shared between the click handlers and
 * onMessageEvent.
 */
package cn.pelvetix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.pelvetix.delegate.ResponseDelegate;
import cn.pelvetix.models.ResponseEntity;
import cn.pelvetix.models.UserEntity;
import cn.pelvetix.network.PortalManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity{
	/**
	 * Codes carried in MessageEntity.what so onMessageEvent can tell which reply arrived;
	 * ERROR_WHAT is used for failures of both requests.
	 */
	private final static int ERROR_WHAT 		= 1;
	private final static int GET_PASSWORD_WHAT 	= 2;
	private final static int REQUEST_LOGIN_WHAT = 3;
	
    private static final String TAG = "LoginActivity";
    
    private CheckBox protocalCheckBox;
    private Button passwordButton;
    private Button loginButton;
    private View protocalTextView;
    private EditText phoneNumberView;
    private EditText smsPasswordView;
    /**
     * Re-read from the input on every code or submit tap, and read back by onMessageEvent when a
     * reply arrives.
     */
    private String phone = null;
    /**
     * Holds the password from a successful code reply, or else the first code typed; once set,
     * later submits don't replace it, and this value is what gets saved after login.
     */
    private String password = null;//用户密码
    /**
     * Comes from the "user" extra; its ssid picks the portal handler and its portal IP is the
     * address for both requests.
     */
    private UserEntity user = null;
    private String tempPhone = null;
    /**
     * Created on first use and then reused for both requests; any reply closes it.
     */
    private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
		super.onCreate(savedInstanceState);
        setTitle("注册");

        user = (UserEntity)getIntent().getSerializableExtra("user");
        phoneNumberView = (EditText)findViewById(R.id.mobileEditText);
        smsPasswordView = (EditText)findViewById(R.id.codeEditText);
        passwordButton = (Button)findViewById(R.id.codeButton);
        loginButton = (Button)findViewById(R.id.submitButton);
        protocalCheckBox = (CheckBox)findViewById(R.id.protocalCheckBox);
        protocalTextView = findViewById(R.id.protocalButton);

        passwordButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        protocalTextView.setOnClickListener(this);
        // Registered until destroyed, so a reply that arrives while the user reads the SMS in
        // another app is still handled.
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
		switch(v.getId()){
		    case R.id.codeButton:
		        phone = phoneNumberView.getText().toString();
		        if(phone != null && !"".equals(phone.trim())){
		        	//用正则表达式验证手机号码的格式
		        	Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
		        	Matcher m = p.matcher(phone);
		        	if(m.matches()){
		        		requestPassword();
		        	}else{
		        		Toast.makeText(this,"请输入正确的手机号码!", Toast.LENGTH_LONG).show();
		        	}
		        }else{
		            Toast.makeText(this,"请输入正确的手机号码!", Toast.LENGTH_LONG).show();
		        }
		        break;
		    case R.id.submitButton:
	            // Checks run in order: agreement ticked, number not blank, code not blank; each
	            // failure only shows a toast.
	            if(protocalCheckBox.isChecked()){
	                phone = phoneNumberView.getText().toString();
	                if(phone != null && !"".equals(phone.trim())){
	                	user.setMobile(phone);
	                    String code = smsPasswordView.getText().toString();
	                    if(code != null && !"".equals(code.trim())){
	                        if(password == null){
	                        	password = code;
	                        }
	                        if(user != null){
	                            user.setPassword(code);
	                        }
	                        if(mDialog == null){
	                        	mDialog = ProgressDialog.show(this, "", "正在登录...");
	                        }else{
	                        	mDialog.setMessage("正在登录...");
			                	mDialog.show();
	                        }
	                        //请求登录
	                        requestLogin();
	                        // The button is re-enabled right away; the request itself is
	                        // asynchronous.
	                        loginButton.setEnabled(true);
	                    }else{
	                        Toast.makeText(this,"请输入验证码",Toast.LENGTH_LONG).show();
	                    }
	                }else{
	                    Toast.makeText(this,"请输入正确的手机号码!",Toast.LENGTH_SHORT).show();
	                }
	            }else{
	                Toast.makeText(this,"请遵守用户协议！",Toast.LENGTH_SHORT).show();
	            }
	            break;
		    case R.id.protocalButton:
		        Intent intent = new Intent(this ,UserProtocalActivity.class);
		        startActivity(intent);
		        break;
	    }
    }
	
	//消息事件
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEntity message){
        // Every reply, including errors, closes the dialog first, so a failed request doesn't
        // leave it spinning.
        closeDialog();
        int what = message.what;
        Object obj = message.obj;//String类型的数据
        if(what == ERROR_WHAT){
	        String data = (String)obj;
        	Toast.makeText(this, data, Toast.LENGTH_SHORT).show();
        }else if(what == GET_PASSWORD_WHAT){//获取密码
        	String result = (String)obj;
	        // The raw reply string goes to the ssid-specific parser; state "0000" is treated as
	        // success, and anything else shows the server's message.
	        ResponseEntity re = PortalManager.getPortalResponse(user.getSsid()).responsePassword(result);
	        String state = re.getStateCode();
	        String reMessage = re.getMessage();
	        if("0000".equals(state)){
	        	Toast.makeText(this, reMessage, Toast.LENGTH_SHORT).show();
	        	// Replaces any code the user typed earlier, so the server's password is what the
	        	// login later saves.
	        	password = (String)re.getDataMap().get("password");
	        	if(user != null){
	                user.setMobile(phone);
	        	}
	        }else{
	        	Toast.makeText(this, reMessage, Toast.LENGTH_LONG).show();
	        }
        }else if(what == REQUEST_LOGIN_WHAT){//用户登录
        	String result = (String)obj;
	        ResponseEntity re = PortalManager.getPortalResponse(user.getSsid()).responseLogin(result);
	        String state = re.getStateCode();
	        String reMessage = re.getMessage();
	        if("0000".equals(state)){
	        	Toast.makeText(this, "上网认证成功", Toast.LENGTH_SHORT).show();
	        	user.setMobile(phone);
	        	user.setPassword(password);
	        	
	        	// commit() writes synchronously, so the stored number and password exist before
	        	// the broadcast goes out and the activity finishes.
	        	SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
	            SharedPreferences.Editor editor = sp.edit();
	            editor.putString("userMobile", phone);
	            editor.putString("userPassword", password);
	            editor.commit();
	        	
	            //发广播通知
	            Intent loginIntent = new Intent("userLogin");
	            // setPackage limits the broadcast to receivers in this app.
	            loginIntent.setPackage(getPackageName());
	            sendBroadcast(loginIntent);
	        	
	            //返回上个页面
	        	setResult(RESULT_OK);
	            this.finish();
	        }else{
	        	Toast.makeText(this, reMessage, Toast.LENGTH_SHORT).show();
	        }
        }
    }
	
	/**
	 * Event posted on EventBus; onMessageEvent takes only this type, so only these replies reach
	 * it.
	 */
	private class MessageEntity{
		public int what;
		public Object obj;
		
		MessageEntity(int what,Object obj){
			this.what = what;
			this.obj = obj;
		}
	}
	
	//请求密码
	private void requestPassword(){
    	// The request gets a clone carrying the new number; the activity's user gets that number
    	// only after a successful code reply.
    	UserEntity paramUser = user.clone();
    	paramUser.setMobile(phone);

    	String url = user.getPortalIp();
        // With no portal IP nothing is sent and no dialog or message appears.
        if(!TextUtils.isEmpty(url)){
        	if(mDialog == null){
	        	mDialog = ProgressDialog.show(this, "", "正在获取验证码...");
        	}else{
        		mDialog.setMessage("正在获取验证码...");
            	mDialog.show();
        	}
        	PortalManager.getPortalRequest(user.getSsid()).requestPassword(url, paramUser, new ResponseDelegate(){
    			@Override
    			public void OnSuccess(String data) {
    				EventBus.getDefault().post(new MessageEntity(GET_PASSWORD_WHAT, data));
    			}
    			@Override
    			public void OnError(String error) {
    				EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, error));
    			}
    		});
        }
	}
	
	//请求登录
	private void requestLogin(){
    	// Sends the activity's own user, whose password the submit handler has just set to the
    	// typed code.
    	String url = user.getPortalIp();
    	PortalManager.getPortalRequest(user.getSsid()).requestLogin(url, user, new ResponseDelegate(){
			@Override
			public void OnSuccess(String data) {
				EventBus.getDefault().post(new MessageEntity(REQUEST_LOGIN_WHAT, data));
			}
			@Override
			public void OnError(String error) {
				EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, error));
			}
    	});
	}
    
    private void closeDialog() {
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }
}
