/*
 * Drives a screen that turns Wi-Fi on, scans every few seconds, offers the first filtered network
 * found (preferring the one already joined), and on a button press connects to it and performs
 * portal authentication. The scan timer, the Wi-Fi broadcast receiver and the asynchronous portal
 * callbacks all post MessageEntity events to EventBus, and onMessageEvent handles every one on the
 * main thread, so UI and state changes happen in one place. A press runs: join or reuse the
 * network, wait for a CONNECTED broadcast, request portal info, turn a redirect into a UserEntity,
 * add stored credentials, send the login and judge its reply. The setup in onActivityCreated is
 * undone in onDestroyView.
 */
package cn.pelvetix.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvetix.NearbyWifiActivity;
import cn.pelvetix.R;
import cn.pelvetix.delegate.ForwardDelegate;
import cn.pelvetix.delegate.ResponseDelegate;
import cn.pelvetix.models.ResponseEntity;
import cn.pelvetix.models.UserEntity;
import cn.pelvetix.network.PortalManager;
import cn.pelvetix.utils.Constants;
import cn.pelvetix.utils.LogUtil;
import cn.pelvetix.utils.PhoneTools;
import cn.pelvetix.utils.WifiControl;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * WiFi界面
 */
public class WiFiFragment extends Fragment implements View.OnClickListener {

    /**
     * Event codes carried in MessageEntity.what; onMessageEvent dispatches on them, so the values
     * must stay distinct.
     */
    private final static int WIFISCAN_WHAT = 1;
    private final static int PORTALIP_WHAT = 2;
    private final static int WIFIRECIVER_WHAT = 3;
    private final static int ERROR_WHAT = 4;
    private final static int REQUEST_LOGIN_WHAT = 5;

    private WifiControl wifiControl;

    /**
     * Filtered scan results; the same list is cleared and refilled on each scan event.
     */
    private List<ScanResult> wifiList;

    /**
     * Set by the host and null-checked before each use; receives code 1 with no payload after a
     * successful login or when no portal is found after a press, and code 2 with the user when
     * stored credentials are missing.
     */
    public ForwardDelegate forwardDelegate;

    private Button connectButton;

    private Button rightButton;

    private TextView messageTextView;

    /**
     * Network the connect button acts on; null until the first non-empty scan, so presses before
     * then do nothing.
     */
    private ScanResult willConnectWifi;

    private ProgressDialog mDialog;

    private View scanMessageView;
    private BroadcastReceiver mReceiver;
    private Timer timer;
    /**
     * Read on the Timer thread; false while a connection attempt is running so new scans are
     * skipped, and set back to true on CONNECTED, FAILED or a different SSID.
     */
    private boolean flag = true;
    private boolean isResetNetWork = false;
    /**
     * SSID requested in onClick; network-state events only advance the login flow when the joined
     * SSID starts with it.
     */
    private String tempSSID = null;
    /**
     * Marks that the next portal result follows a button press, so it triggers a login rather than
     * just a status message.
     */
    private boolean isClickConnect = false;
    /**
     * Static and public, so it is shared across instances; it selects the portal implementation
     * through PortalManager and appears in the status text.
     */
    public static String currentSSID = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi, container, false);
        // Back button is hidden on this screen; the right button shows a place icon and opens
        // NearbyWifiActivity.
        view.findViewById(R.id.backButton).setVisibility(View.GONE);

        connectButton = (Button) view.findViewById(R.id.connectButton);
        connectButton.setOnClickListener(this);


        rightButton = (Button) view.findViewById(R.id.rightButton);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_place),
                null, null, null);
        rightButton.setOnClickListener(this);

        scanMessageView = view.findViewById(R.id.scanMessageLayout);

        messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list and dialog are created before the timer and receiver start, because the event
        // handlers read both.
        wifiList = new ArrayList<ScanResult>();
        mDialog = new ProgressDialog(getActivity());

        wifiControl = WifiControl.getInstance(getActivity().getApplicationContext());
        wifiControl.openWifi();

        timer = new Timer();
        startScanTimer();
        registerWifiReceiver();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        LogUtil.print("onDestroyView");
        // Dismisses the dialog, stops scanning and unregisters from EventBus and the receiver,
        // reversing onActivityCreated.
        closeDialog();
        timer.cancel();
        timer.purge();
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mReceiver);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Timer.cancel has no effect after the first call, so repeating it here after
        // onDestroyView is harmless.
        timer.cancel();
        timer.purge();
        super.onDestroy();
    }


    public void onClick(View v) {
        if (v.getId() == R.id.connectButton) {
            if (willConnectWifi != null) {
                isClickConnect = true;
                // Already joined to this network, so joining is skipped and portal discovery
                // starts at once.
                if (wifiControl.isConnectedWifi(willConnectWifi)) {//当前连接的是此wifi
                    LogUtil.print("same wifi");
                    currentSSID = willConnectWifi.SSID;
                    showMyDialog("正在获取认证地址，请稍候...");
                    forwardLogin();
                } else {

                    // addWifi returns a network id to connect to; completion is detected later in
                    // the NETWORK_STATE_CHANGED branch by matching tempSSID, and flag=false pauses
                    // scanning meanwhile.
                    int netId = wifiControl.addWifi(willConnectWifi);
                    tempSSID = willConnectWifi.SSID;
                    LogUtil.print("is not same wifi");
                    showMyDialog("正在连接" + tempSSID);
                    flag = false;
                    wifiControl.connectWifi(netId);
                    isResetNetWork = true;
                }
            }
        } else if (v.getId() == R.id.rightButton) {
            Intent intent = new Intent(getActivity().getApplicationContext(), NearbyWifiActivity.class);
            startActivity(intent);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so handlers can update views even when posted
     * from the Timer or network callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEntity message) {
        LogUtil.print("onMessageEvent");
        int what = message.what;
        if (what == WIFISCAN_WHAT) {
            wifiList.clear();
            wifiList.addAll(wifiControl.getScanResults(Constants.FILTER_SSIDS));
            // 移除动画
            scanMessageView.setVisibility(View.GONE);

            if (wifiList.size() != 0) {
                // Example: scan gives [A, B] and the joined SSID is B after quotes are removed, so
                // B is chosen with a login button; if joined to C instead, A is chosen with a
                // connect button.
                WifiInfo wifiInfo = wifiControl.getConnectionInfo();
                String connectedSSID = wifiInfo.getSSID();
                connectedSSID = WifiControl.removeDoubleQuotes(connectedSSID);

                boolean isConnected = false;
                for (ScanResult result : wifiList) {
                    LogUtil.print(result.SSID);
                    if (result.SSID.equals(connectedSSID)) {//搜索的wifi列表中有已连接的wifi
                        willConnectWifi = result;
                        isConnected = true;
                        LogUtil.print("isConnected");
                        updateMessageState(true, "已连接" + connectedSSID, true, "立即登录");
                        break;
                    }
                }
                if (!isConnected) {
                    willConnectWifi = wifiList.get(0);
                    updateMessageState(true, "当前有可用免费WiFi:" + willConnectWifi.SSID, true, "立即连接");
                }

            } else {
                updateMessageState(true, "周围没有搜索到免费WiFi", false, null);
            }

        } else if (what == ERROR_WHAT) {
            closeDialog();
            // Payload is the error String from a ResponseDelegate.OnError.
            String error = (String) message.obj;
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();

        } else if (what == PORTALIP_WHAT) {
            closeDialog();
            Object obj = message.obj;

            // A null user means no portal redirect was found or the reply failed to parse; this is
            // treated as being online.
            if (obj == null) {
                updateMessageState();
                if (isClickConnect) {
                    isClickConnect = false;
                    if (forwardDelegate != null) {
                        forwardDelegate.onForward(1, null);
                    }
                }

            } else {
                if (isClickConnect) {//是手动点击链接wifi
                    isClickConnect = false;
                    // Fills in device and network details before login; the SSID falls back to
                    // currentSSID when the portal left it empty.
                    UserEntity user = (UserEntity) obj;

                    //设置用户WiFi信息
                    user.setBssid(wifiControl.getBSSID());
                    user.setImei(PhoneTools.getIMEI(getActivity().getApplicationContext()));
                    user.setImsi(PhoneTools.getIMSI(getActivity().getApplicationContext()));

                    String ssid = user.getSsid();
                    if (ssid == null || "".equals(ssid)) {
                        user.setSsid(currentSSID);
                    }

                    login(user);

                } else {
                    // Portal found without a preceding press, so only the login offer is shown.
                    updateMessageState(true, "已连接" + currentSSID + "未登录", true, "立即登录");
                }
            }
        } else if (what == REQUEST_LOGIN_WHAT) {
            closeDialog();
            String result = (String) message.obj;
            // The raw login reply is parsed by the response handler for currentSSID; a state code
            // of "0000" shows the success toast and forwards, and any other code shows the server
            // message.
            ResponseEntity re = PortalManager.getPortalResponse(currentSSID).responseLogin(result);
            String state = re.getStateCode();
            String reMessage = re.getMessage();
            if ("0000".equals(state)) {
                Toast.makeText(getActivity(), "上网认证成功", Toast.LENGTH_SHORT).show();
                if (forwardDelegate != null) {
                    forwardDelegate.onForward(1, null);
                }
            } else {
                Toast.makeText(getActivity(), reMessage, Toast.LENGTH_SHORT).show();
            }
        } else if (what == WIFIRECIVER_WHAT) {
            Intent intent = (Intent) message.obj;
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                LogUtil.print("WIFI_STATE_CHANGED_ACTION");
                // A value of -1 is the default when the extra is missing; only the disabled state
                // changes the display, which hides the button.
                int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (newState == WifiManager.WIFI_STATE_DISABLED) {
                    updateMessageState(true, "WiFi已关闭,请先打开WiFi", false, null);
                }

            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                LogUtil.print("NETWORK_STATE_CHANGED_ACTION");

                WifiInfo wifiInfo = wifiControl.getConnectionInfo();
                if (wifiInfo != null) {
                    String ssid = wifiInfo.getSSID();
                    if (ssid != null) {
                        ssid = WifiControl.removeDoubleQuotes(ssid);

                        // Prefix match: a tempSSID of "Free" also accepts "Free-5G".
                        if (tempSSID != null && ssid.startsWith(tempSSID)) {
                            NetworkInfo workInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            NetworkInfo.DetailedState state = workInfo.getDetailedState();
                            // Intermediate states such as connecting fall through both branches
                            // and leave the dialog showing.
                            if (state == NetworkInfo.DetailedState.CONNECTED) {
                                flag = true;
                                currentSSID = ssid;
                                if (isResetNetWork) {
                                    isResetNetWork = false;
                                }
                                showMyDialog("正在获取认证地址，请稍候...");

                                forwardLogin();

                            } else if (state == NetworkInfo.DetailedState.FAILED) {
                                closeDialog();
                                isResetNetWork = false;
                                flag = true;
                                Toast.makeText(getActivity(), "连接失败,请重试", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Joined a network other than the one requested, so the attempt ends
                            // and scanning resumes.
                            closeDialog();
                            isResetNetWork = false;
                            flag = true;
                        }
                    }
                }

            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                LogUtil.print("scan end");
                // Reposted as a scan event so results are handled by the WIFISCAN branch.
                EventBus.getDefault().post(new MessageEntity(WIFISCAN_WHAT, null));
            }
        }
    }

    /**
     * 更新显示状态信息
     */
    public void updateMessageState() {
        LogUtil.print("updateView");
        // Shows the connected state using the shared currentSSID.
        updateMessageState(true, "已连接" + currentSSID, true, "立即登录");
    }

    /**
     * Each flag toggles visibility; text is set only when shown, so a hidden view keeps its old
     * text and a null buttonMessage is never applied.
     */
    private void updateMessageState(boolean isTextShow, String textMessage, boolean isButtonShow,
                                    String buttonMessage) {
        if (isTextShow) {
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setText(textMessage);
        } else {
            messageTextView.setVisibility(View.GONE);
        }
        if (isButtonShow) {
            connectButton.setVisibility(View.VISIBLE);
            connectButton.setText(buttonMessage);
        } else {
            connectButton.setVisibility(View.GONE);
        }
    }

    /**
     * 开始周期Timer
     */
    private void startScanTimer() {
        // First run after 1000 ms, then every 6000 ms on the Timer's own thread; scanWifi only
        // starts a scan, and results arrive through the SCAN_RESULTS_AVAILABLE broadcast.
        timer.schedule(new TimerTask() {

            public void run() {
                if (flag) {
                    wifiControl.scanWifi();
                }
            }
        }, 1000, 6000);

    }

    /**
     * 注册WiFi状态广播，转发到EventBus
     */
    private void registerWifiReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // onReceive passes the Intent on unchanged so all Wi-Fi handling runs in onMessageEvent.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, final Intent intent) {
                EventBus.getDefault().post(new MessageEntity(WIFIRECIVER_WHAT, intent));
            }
        };
        getActivity().registerReceiver(mReceiver, mFilter);
    }

    private void forwardLogin() {

        requestPortalInfo();
    }

    /**
     * 请求第一步portal信息
     */
    private void requestPortalInfo() {
        // The probe reply is JSON with StatusCode and Location; only a 302 with a non-empty
        // Location yields a user, while 200, an empty code, other codes, null data or malformed
        // JSON all post a null user.
        PortalManager.getPortalRequest(currentSSID).requestPotalInfo("http://www.qq.com",
                new ResponseDelegate() {

                    public void OnSuccess(String data) {
                        UserEntity user = null;
                        if (data != null) {
                            try {
                                JSONObject json = JSONObject.parseObject(data);
                                String code = json.getString("StatusCode");
                                if (!TextUtils.isEmpty(code)
                                        && !code.equals("200")) {
                                    if (code.equals("302")) {
                                        String location = json.getString("Location");
                                        if (!TextUtils.isEmpty(location)) {//存在portal跳转
                                            LogUtil.print(location);
                                            user = PortalManager.getPortalResponse(currentSSID)
                                                    .responsePortalInfo(location);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        EventBus.getDefault().post(new MessageEntity(PORTALIP_WHAT, user));
                    }

                    public void OnError(String error) {
                        EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, error));
                    }
                });
    }

    /**
     * 发送登陆请求
     */
    private void requestLogin(UserEntity user) {
        showMyDialog("正在认证...");
        String url = user.getPortalIp();
        // The portal is chosen by the user's SSID, which onMessageEvent has already defaulted to
        // currentSSID; the raw reply is posted unparsed for the main thread.
        PortalManager.getPortalRequest(user.getSsid()).requestLogin(url, user, new ResponseDelegate() {

            public void OnSuccess(String data) {

                EventBus.getDefault().post(new MessageEntity(REQUEST_LOGIN_WHAT, data));
            }

            public void OnError(String error) {
                EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, error));
            }
        });
    }

    /**
     * 执行登陆认证
     */
    private void login(UserEntity user) {
        SharedPreferences sp = getActivity().getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        // Both values must be present in the "userInfo" preferences; otherwise the user goes to
        // the host with code 2.
        String mobile = sp.getString("userMobile", null);
        String password = sp.getString("userPassword", null);

        if (mobile != null && password != null) {
            user.setMobile(mobile);
            user.setPassword(password);
            requestLogin(user);

        } else {

            if (forwardDelegate != null) {
                forwardDelegate.onForward(2, user);
            }
        }

    }

    private void showMyDialog(String msg) {

        // The message is updated even when already showing, so one dialog reflects each stage of
        // the flow.
        mDialog.setMessage(msg);
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void closeDialog() {

        // mDialog is null until onActivityCreated runs, hence the check.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

    }

    /**
     * Payload type depends on what: null for scans, an Intent for receiver events, a UserEntity or
     * null for portal info, and a String for login replies and errors.
     */
    private class MessageEntity {
        public int what;
        public Object obj;

        MessageEntity(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }

    }
}
