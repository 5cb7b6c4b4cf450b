/*
 * Robolectric tests that drive the account tab of MainActivity against a local app server started
 * on port 8080, which matches the default SERVER_URL. Each test opens the tab afresh, follows the
 * started activity or dialog, and waits on toasts or activity state because server replies come
 * back on worker threads.
 */
package cn.pelvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12-15: the 我 tab with its phone login, feedback, about us and the update check. */
public class AccountTest extends AppTestBase {
    private MainActivity main;
    private View tab;

    @Before
    public void startAppServer() throws Exception {
        startServer("AppServer", 8080);
    }

    private void openAccountTab() {
        main = start(MainActivity.class, null);
        click(main.getWindow().getDecorView(), R.id.accountButton);
        // The tab's views are read from the fragment tagged accountFragment, so MainActivity must
        // keep that tag.
        tab = main.getFragmentManager().findFragmentByTag("accountFragment").getView();
    }

    @Test
    public void phoneLoginShowsTheMaskedNumber() throws Exception {
        openAccountTab();
        assertEquals("1.0", text(tab, R.id.versionNameView));
        click(tab, R.id.loginButton);
        // The request is captured before following the login screen so the test can hand its
        // result back to main itself with receiveResult at the end.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        AccountLoginActivity login = follow(AccountLoginActivity.class);
        View form = login.getWindow().getDecorView();
        type(form, R.id.mobileEditText, "13812345678");
        click(form, R.id.codeButton);
        leaveAndReturn(login); // to read the SMS
        waitForToast("短信发送成功!");
        ((CheckBox) login.findViewById(R.id.protocalCheckBox)).setChecked(true);
        type(form, R.id.codeEditText, "x");
        click(form, R.id.submitButton);
        // A wrong code must fail with a toast and leave the login screen open.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("验证码错误"));
        assertFalse(login.isFinishing());

        // The real code is taken from what the server printed after this prefix.
        type(form, R.id.codeEditText, printed("SMS code for 13812345678: "));
        click(form, R.id.submitButton);
        waitFor(login::isFinishing);
        assertEquals("13812345678", RuntimeEnvironment.getApplication()
                .getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userMobile", null));
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), null);
        // The masked form keeps the first three and last three digits: 13812345678 shows as
        // 138...678.
        assertEquals("138...678", text(tab, R.id.loginButton));
    }

    @Test
    public void feedbackIsCheckedSentAndThanked() throws Exception {
        openAccountTab();
        click(tab, R.id.feedbackView);
        FeedbackActivity feedback = follow(FeedbackActivity.class);
        View form = feedback.getWindow().getDecorView();
        // Validation runs in order: empty content, then content over 140 characters (141 here),
        // then a missing contact, each stopping with its own toast before anything is sent.
        click(form, R.id.rightButton);
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        type(form, R.id.feedbackContentView, "长".repeat(141));
        click(form, R.id.rightButton);
        assertEquals("反馈内容在140字以内", ShadowToast.getTextOfLatestToast());
        // The & and = check that form encoding keeps the text intact, and nanoTime makes the text
        // unique so the log match belongs to this run.
        String content = "地图页面偶尔打不开 &首页=空白 " + System.nanoTime();
        type(form, R.id.feedbackContentView, content);
        click(form, R.id.rightButton);
        assertEquals("请输入正确的联系方式", ShadowToast.getTextOfLatestToast());
        type(form, R.id.contactView, "13812345678");
        click(form, R.id.rightButton);
        leaveAndReturn(feedback);
        waitFor(feedback::isFinishing);
        assertEquals("谢谢您提交的宝贵意见", ShadowToast.getTextOfLatestToast());
        // Delivery is proven by the server's feedback log containing the exact text.
        assertTrue(Files.readString(Path.of("stubs/server/feedback.log")).contains(content));
    }

    @Test
    public void aboutUsOpens() throws Exception {
        openAccountTab();
        click(tab, R.id.aboutusView);
        AboutusActivity about = follow(AboutusActivity.class);
        assertEquals("关于我们", text(about.getWindow().getDecorView(), R.id.titleTextView));
    }

    @Test
    public void aNewerVersionIsOfferedForDownload() throws Exception {
        openAccountTab();
        click(tab, R.id.appUpdateView);
        leaveAndReturn(main);
        // A progress dialog shows while the check runs, and the update dialog replaces it once the
        // reply arrives.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 5.0M needs the reported size in bytes divided by 1048576 to round to 5.0 under the %.1f
        // format.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("最新版本:1.1\n大小:5.0M"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // The positive button must queue this exact URL with DownloadManager.
        assertEquals("http://localhost:8080/download/pelvetix-1.1.apk",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void theNewestVersionSaysSo() throws Exception {
        // With versionCode raised to 2 the installed app counts as newest, so the server is
        // expected to report no update.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("cn.pelvetix").versionCode = 2;
        openAccountTab();
        click(tab, R.id.appUpdateView);
        waitForToast("当前已是最新版本");
        // The progress dialog is still the latest dialog, showing that no update dialog was
        // opened.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }
}
