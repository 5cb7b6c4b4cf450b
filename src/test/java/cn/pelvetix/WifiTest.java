/*
 * Drives the WiFi tab through scan results, connection info and broadcasts set on the shadow
 * WifiManager. scan and connectTo arrange the device state, and broadcast sends each intent and
 * runs the looper so the tab's receivers have run before the checks. Three paths follow a free
 * hotspot. Joining with nothing saved leads through LoginActivity, with the code read from the
 * portal's printed output. Saved credentials log in at once, and a wrong saved password shows the
 * portal's message. Each test starts from a newly started portal process.
 */
package cn.pelvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;

import cn.pelvetix.models.UserEntity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 4-6: the WiFi tab finds a free hotspot, joins it and logs in through its portal. */
public class WifiTest extends AppTestBase {
    /**
     * The number used for registration; the account button shows it as 138...678, the first three
     * and last three digits.
     */
    private static final String MOBILE = "13812345678";
    private Application app;
    private WifiManager wifi;
    private MainActivity main;
    private View tab;

    @Before
    public void restartPortal() throws Exception {
        // Stopping first forces a new process. startServer alone would keep a portal still running
        // from an earlier test.
        stopServer("PortalServer");
        startServer("PortalServer", 8090);
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void scanSaysWhichFreeHotspotIsAvailableOrConnected() throws Exception {
        // Setting results sends no broadcast; the tab's own timer starts the first scan, hence the
        // wait.
        scan("HomeNet", "CMCC-WEB");
        openWifiTab();
        // the tab's own timer starts the first scan
        waitFor(() -> text(tab, R.id.messageTextView).equals("当前有可用免费WiFi:CMCC-WEB"));
        assertEquals("立即连接", text(tab, R.id.connectButton));

        connectTo("CMCC-WEB");
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals("已连接CMCC-WEB", text(tab, R.id.messageTextView));
        assertEquals("立即登录", text(tab, R.id.connectButton));

        // With CMCC-WEB gone from the results, the tab reports no free hotspot and hides the
        // button, even though the connection info still names CMCC-WEB.
        scan("HomeNet");
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals("周围没有搜索到免费WiFi", text(tab, R.id.messageTextView));
        assertEquals(View.GONE, tab.findViewById(R.id.connectButton).getVisibility());

        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals("WiFi已关闭,请先打开WiFi", text(tab, R.id.messageTextView));
    }

    @Test
    public void joiningWithoutCredentialsRegistersThroughThePortal() throws Exception {
        scan("CMCC-WEB");
        openWifiTab();
        // Opening the account tab once creates its view. That view is kept for the masked-number
        // check after login, and then the WiFi tab is chosen again.
        click(main.getWindow().getDecorView(), R.id.accountButton);
        View account = main.getFragmentManager().findFragmentByTag("accountFragment").getView();
        click(main.getWindow().getDecorView(), R.id.wifiButton);
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        click(tab, R.id.connectButton);
        // The connect button enables a network. Its configuration holds the SSID in quotes, as
        // WifiConfiguration stores it.
        int netId = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"CMCC-WEB\"", shadowOf(wifi).getWifiConfiguration(netId).SSID);

        connectTo("CMCC-WEB");
        // A connected WiFi NetworkInfo in NETWORK_STATE_CHANGED makes main start an activity for
        // result. The lambda stores that intent in a one-element array because a lambda cannot
        // assign a local variable.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        Intent[] request = new Intent[1];
        waitFor(() -> (request[0] = shadowOf(main).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main).getNextStartedActivityForResult().intent) != null);
        // The user extra carries the portal's address, on port 8090, and the SSID of the hotspot
        // that was joined.
        UserEntity user = (UserEntity) request[0].getSerializableExtra("user");
        assertEquals("http://localhost:8090", user.getPortalIp());
        assertEquals("CMCC-WEB", user.getSsid());

        LoginActivity login = start(LoginActivity.class, request[0]);
        View form = login.getWindow().getDecorView();
        // An eleven-digit number that the form rejects with a toast before any request is made.
        type(form, R.id.mobileEditText, "12345678901");
        click(form, R.id.codeButton);
        assertEquals("请输入正确的手机号码!", ShadowToast.getTextOfLatestToast());
        type(form, R.id.mobileEditText, MOBILE);
        click(form, R.id.codeButton);
        // The code request answers on another thread. printed takes the last password that the
        // portal printed for this number after the prefix.
        leaveAndReturn(login); // to read the SMS
        waitForToast("密码已发送");
        String password = printed("Portal password for " + MOBILE + ": ");
        type(form, R.id.codeEditText, password);
        click(form, R.id.submitButton);
        // Without the agreement box checked, submitting only shows the toast; the agreement link
        // opens UserProtocalActivity.
        assertEquals("请遵守用户协议！", ShadowToast.getTextOfLatestToast());
        click(form, R.id.protocalButton);
        UserProtocalActivity agreement = follow(UserProtocalActivity.class);
        assertEquals("用户协议", text(agreement.getWindow().getDecorView(), R.id.titleTextView));

        ((CheckBox) login.findViewById(R.id.protocalCheckBox)).setChecked(true);
        click(form, R.id.submitButton);
        // On success LoginActivity finishes. The number and password are saved under "userInfo",
        // and the account button shows the masked number.
        waitFor(login::isFinishing);
        assertEquals("上网认证成功", ShadowToast.getTextOfLatestToast());
        SharedPreferences saved = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        assertEquals(MOBILE, saved.getString("userMobile", null));
        assertEquals(password, saved.getString("userPassword", null));
        assertEquals("138...678", text(account, R.id.loginButton));

        // Passes LoginActivity's result code and intent back to main as Android would. The tab
        // then reports the connection and main switches to the nearby fragment.
        shadowOf(main).receiveResult(request[0], shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
        assertEquals("已连接CMCC-WEB", text(tab, R.id.messageTextView));
        assertTrue(main.getFragmentManager().findFragmentByTag("nearbyFragment").isVisible());
    }

    @Test
    public void savedCredentialsLogInAtOnceAndNoPortalGoesToNearby() throws Exception {
        // Gets a valid password straight from the portal. The regex keeps only the digits of the
        // reply's "password" field.
        String answer = post("http://localhost:8090/password", "mobile=" + MOBILE);
        String password = answer.replaceAll(".*\"password\": ?\"(\\d+)\".*", "$1");
        logInAsSaved(password);
        waitForToast("上网认证成功");
        assertTrue(main.getFragmentManager().findFragmentByTag("nearbyFragment").isVisible());

        // logged in, the gateway lets the check through: no portal, straight to 周边
        click(main.getWindow().getDecorView(), R.id.wifiButton);
        // With the toasts cleared, a count of 0 proves that this second connect reached the nearby
        // fragment without any toast.
        ShadowToast.reset();
        click(tab, R.id.connectButton);
        waitFor(() -> main.getFragmentManager().findFragmentByTag("nearbyFragment").isVisible());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void wrongSavedPasswordShowsThePortalsMessage() throws Exception {
        // A password the portal rejects: its message is shown and the WiFi tab stays chosen.
        logInAsSaved("000000");
        waitForToast("密码错误");
        assertTrue(main.getFragmentManager().findFragmentByTag("wifiFragment").isVisible());
    }

    private void openWifiTab() {
        main = start(MainActivity.class, null);
        tab = main.getFragmentManager().findFragmentByTag("wifiFragment").getView();
    }

    /**
     * Replaces the whole scan list. Every result shares one BSSID, the same one that connectTo
     * reports.
     */
    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.BSSID = "0a:1b:2c:3d:4e:5f";
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("0a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * sendBroadcast only queues the intent; idle runs the registered receivers before the caller
     * checks the screen.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** With these credentials saved, 立即登录 on the connected free hotspot. */
    private void logInAsSaved(String password) {
        // The order matters: the credentials are saved and the device is connected before the tab
        // opens and the scan broadcast arrives. The button then reads 立即登录 and logs in with the
        // saved password.
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putString("userMobile", MOBILE).putString("userPassword", password).commit();
        scan("CMCC-WEB");
        connectTo("CMCC-WEB");
        openWifiTab();
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        click(tab, R.id.connectButton);
    }

    /**
     * setDoOutput makes the connection send the form as a POST body. getInputStream then reads the
     * whole reply as UTF-8.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
