/*
 * Shows the account tab: a masked login number, the app's version name, and entries for feedback,
 * about and an update check. The masked number is filled from the "userInfo" preferences when the
 * view is built, when a "userLogin" broadcast arrives, and when the login screen started with
 * request code 17 returns OK. An update check shows a progress dialog and calls
 * RequestManager.appUpdate, whose callback posts a MessageEntity through EventBus. onMessageEvent
 * receives it on the main thread, closes the dialog, and either hands the update data to AppUpdate
 * or shows a toast.
 */
package cn.pelvetix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvetix.AboutusActivity;
import cn.pelvetix.AccountLoginActivity;
import cn.pelvetix.FeedbackActivity;
import cn.pelvetix.R;
import cn.pelvetix.delegate.ResponseDelegate;
import cn.pelvetix.network.RequestManager;
import cn.pelvetix.utils.AppUpdate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountFragment extends Fragment implements View.OnClickListener {
    /**
     * Values of MessageEntity.what: SUCCESS_WHAT carries the update JSONObject, ERROR_WHAT carries
     * a String shown as a toast.
     */
    private static final int SUCCESS_WHAT = 1;

    private static final int ERROR_WHAT = 2;
    private View feedbackView;
    private View aboutusView;
    private View appUpdateView;
    private TextView versionNameView;
    private Button loginButton;
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView, so it updates loginButton
     * while the view exists.
     */
    private BroadcastReceiver userLoginReceiver;
    /**
     * Created in onActivityCreated; showMyDialog uses it without a null check, while closeDialog
     * checks for null.
     */
    private ProgressDialog mDialog;
    /**
     * Filled from PackageInfo in onCreateView and sent unchanged with the update request; if the
     * package lookup fails they keep their defaults, null and 0.
     */
    private String versionName;
    private int versionCode;
    private String appCode;

    public AccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        view.findViewById(R.id.backButton).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.titleTextView)).setText("我");
        //获取当前版本号
        versionNameView = (TextView) view.findViewById(R.id.versionNameView);
        PackageInfo packageInfo;
        try {
            // Looks up this app's own package; on NameNotFoundException the trace is printed and
            // the version fields stay unset.
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_GIDS);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            appCode = packageInfo.packageName;
            versionNameView.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        feedbackView = view.findViewById(R.id.feedbackView);
        aboutusView = view.findViewById(R.id.aboutusView);
        appUpdateView = view.findViewById(R.id.appUpdateView);
        feedbackView.setOnClickListener(this);
        aboutusView.setOnClickListener(this);
        appUpdateView.setOnClickListener(this);
        loginButton = (Button) view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);
        // When "userMobile" is stored, the button shows it masked in place of its layout text;
        // otherwise the button is left as laid out.
        SharedPreferences storage = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String mobile = storage.getString("userMobile", null);
        if (mobile != null) {
            // Keeps the first three characters and those at index 8 to 10, e.g. "13812345678"
            // gives "138" + "..." + "678" = "138...678"; a value shorter than 11 characters makes
            // substring throw StringIndexOutOfBoundsException.
            String prefix = mobile.substring(0, 3);
            String suffix = mobile.substring(8, 11);
            String masked = prefix + "..." + suffix;
            loginButton.setText(masked);
            // Clearing the background drawable leaves only the masked text on the button.
            loginButton.setBackgroundDrawable(null);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog must exist before any appUpdateView click reaches showMyDialog.
        mDialog = new ProgressDialog(getActivity());
        registReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; onMessageEvent receives events only while
        // registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void registReceiver() {
        // Repeats the masking from onCreateView whenever a "userLogin" broadcast arrives, reading
        // the number again from the "userInfo" preferences.
        userLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences storage = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                String mobile = storage.getString("userMobile", null);
                if (mobile != null) {
                    String prefix = mobile.substring(0, 3);
                    String suffix = mobile.substring(8, 11);
                    String masked = prefix + "..." + suffix;
                    loginButton.setText(masked);
                    loginButton.setBackgroundDrawable(null);
                }
            }
        };
        // Registered on the hosting Activity, so it has to be unregistered there in onDestroyView.
        getActivity().registerReceiver(userLoginReceiver, new IntentFilter("userLogin"));
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super keeps the receiver from touching loginButton once the view is
        // torn down; this call and registerReceiver must stay paired, since unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(userLoginReceiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.loginButton:
                // Request code 17 is matched in onActivityResult to refresh the button after
                // login.
                startActivityForResult(new Intent(getActivity().getApplicationContext(), AccountLoginActivity.class), 17);
                break;
            case R.id.feedbackView:
                startActivity(new Intent(getActivity().getApplicationContext(), FeedbackActivity.class));
                break;
            case R.id.aboutusView:
                startActivity(new Intent(getActivity().getApplicationContext(), AboutusActivity.class));
                break;
            case R.id.appUpdateView:
                // The dialog stays up until onMessageEvent closes it on either result.
                showMyDialog("正在检查最新版本...");
                requestAppUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, where the dialog and toast calls below
     * must run, whatever thread the network callback used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEntity entity) {
        closeDialog();
        switch (entity.what) {
            case SUCCESS_WHAT:
                // SUCCESS_WHAT only carries the non-empty getAppversionUpdate object posted by
                // requestAppUpdate.
                JSONObject entityObj = (JSONObject) entity.obj;
                int needUpdate = entityObj.getIntValue("needUpdate");
                String newVersionName = entityObj.getString("versionName");
                String content = entityObj.getString("content");
                String url = entityObj.getString("url");
                long appSize = entityObj.getLongValue("appSize");
                // checkUpdate returning false means no update is offered, so the user is told the
                // app is current.
                boolean updateChecked = AppUpdate.getInstance(getActivity()).checkUpdate(needUpdate, newVersionName, appSize, content, url);
                if (!updateChecked) {
                    Toast.makeText(getActivity(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
                }
                break;
            case ERROR_WHAT:
                // ERROR_WHAT objects are Strings: a fixed message, the server error code, or the
                // delegate's error text.
                String msg = (String) entity.obj;
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    private void requestAppUpdate() {
        // The callback only posts to EventBus and touches no views, leaving UI work to
        // onMessageEvent on the main thread.
        RequestManager.appUpdate(versionName, versionCode, appCode, new ResponseDelegate() {
            @Override
            public void OnSuccess(String data) {
                if (!TextUtils.isEmpty(data)) {
                    JSONObject dataObj = JSON.parseObject(data);
                    // A response is read as holding either getAppversionUpdateActionResponse or,
                    // otherwise, an errorResponse whose code becomes the message.
                    boolean hasUpdateResponse = dataObj.containsKey("getAppversionUpdateActionResponse");
                    if (hasUpdateResponse) {
                        JSONObject updateObj = dataObj.getJSONObject("getAppversionUpdateActionResponse").getJSONObject("getAppversionUpdate");
                        // An empty update object means no newer version; it goes out as
                        // ERROR_WHAT, so the user sees the same "latest version" toast as when
                        // checkUpdate declines.
                        if (updateObj.size() == 0) {
                            EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, "当前已是最新版本"));
                        } else {
                            EventBus.getDefault().post(new MessageEntity(SUCCESS_WHAT, updateObj));
                        }
                    } else {
                        String code = dataObj.getJSONObject("errorResponse").getString("code");
                        EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, code));
                    }
                } else {
                    // A null or empty body is also reported as already up to date.
                    EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, "当前已是最新版本"));
                }
            }

            @Override
            public void OnError(String error) {
                EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, error));
            }
        });

    }

    private void showMyDialog(String message) {
        mDialog.setMessage(message);
        // A second tap while a check is running only changes the message and does not call show
        // again.
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void closeDialog() {
        // The null check lets an event arrive before onActivityCreated has created the dialog.
        if ((mDialog != null) && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login screen's OK result for request 17 refreshes the masked number.
        if ((requestCode == 17) && (resultCode == Activity.RESULT_OK)) {
            SharedPreferences storage = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            String mobile = storage.getString("userMobile", null);
            String prefix = mobile.substring(0, 3);
            String suffix = mobile.substring(8, 11);
            String masked = prefix + "..." + suffix;
            loginButton.setText(masked);
            loginButton.setBackgroundDrawable(null);
        }
    }

    /**
     * Event type private to this fragment; EventBus matches subscribers by event class, so
     * ConvenienceFragment's own MessageEntity never reaches this handler, and this one never
     * reaches that fragment.
     */
    private class MessageEntity {
        public int what;
        public Object obj;

        MessageEntity(int w, Object o) {
            what = w;
            obj = o;
        }
    }
}
