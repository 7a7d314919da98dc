/*
 * Checks Login's behavior end to end under Robolectric, using Host to start the app, fill and
 * click the form, and wait on the main looper. Tests that need replies start the server with
 * edited data; stop shuts it down after each test, and tests without a server see the connection
 * fail. Results are read from toasts, dialogs, windows and the intents Login starts.
 */
package com.belrevik.yuntyrj;

import static com.belrevik.yuntyrj.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void stop() throws Exception {
        // Runs after every test, so each startServer begins on a free port with fresh data.
        stopServer();
    }

    @Test
    public void startShowsLoginAndTheFirstRunTipOnce() {
        Login login = start(true);
        assertEquals("小白桃园人家云V1.0", ((TextView) login.findViewById(R.id.txcap)).getText().toString());
        // This text is on screen right away, before the clock moves.
        assertTrue(windowTexts().contains("点击我云挂充值"));
        // The first-run tip appears only after the clock moves 2000 ms.
        idleFor(2000);
        assertTrue(windowTexts().contains("我知道了"));
        assertEquals("http://www.vendor.example/appyun/tips.asp?type=tyrj",
                shadowOf((android.webkit.WebView) login.findViewById(R.id.tipweb)).getLastLoadedUrl());
        // Clicks the dismiss label in whichever window holds it.
        for (android.view.View v : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            if (withText(v, "我知道了") != null) withText(v, "我知道了").performClick();
        }
        assertFalse(windowTexts().contains("我知道了"));

        // A second start in the same test shares the stored first-run flag, so the tip stays
        // hidden even after 2000 ms.
        start(true);
        idleFor(2000);
        assertFalse(windowTexts().contains("我知道了"));
    }

    @Test
    public void emptyFieldIsRefused() {
        Login login = start(true);
        // No server is started: the empty password is refused before any request, so only the
        // toast and the absence of a started activity are checked.
        clickLogin(login, "tao", "", "gp");
        assertEquals("帐号和密码不能为空！", toast());
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
    }

    @Test
    public void loginOpensMainWithTheReply() throws Exception {
        startServer("{}");
        Login login = start(true);
        clickLogin(login, "tao", "pw1", "gp1");
        // A progress popup shows while the request runs.
        assertTrue(popupShows(ProgressBar.class));
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Main2Activity.class.getName(), intent.getComponent().getClassName());
        // The version reaches Main2Activity's intent under client_ver, and the raw reply under the
        // empty-string key.
        assertEquals(1.0, intent.getDoubleExtra("client_ver", 0), 0);
        org.json.JSONArray cmds = new org.json.JSONArray(new org.json.JSONObject(intent.getStringExtra("")).getString("cmds"));
        // cmds is itself JSON text inside the reply, so it is parsed a second time.
        assertEquals("确定要停止挂机吗？", cmds.getJSONObject(1).getString("confirm"));
    }

    @Test
    public void noServerShowsTheNetworkToast() throws Exception {
        // No server runs, so the connection fails and the network toast is the only result.
        Login login = start(true);
        clickLogin(login, "tao", "pw1", "gp1");
        waitFor(() -> "连接网络不通，获取不了信息，检查网络!".equals(toast()));
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
    }

    @Test
    public void aNoticeShowsOncePerMsgid() throws Exception {
        // The edited data adds a notice text with id 7 to the reply.
        startServer("{\"msg\":\"今晚维护\",\"msgid\":\"7\"}");
        Login login = start(true);
        clickLogin(login, "tao", "pw1", "gp1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("今晚维护"));
        // The notice stops the first login before Main2Activity starts.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
        ShadowDialog.getLatestDialog().dismiss();
        // Clicking again with the same fields and msgid goes through, so a notice already shown
        // does not stop login a second time.
        login.findViewById(R.id.bt1).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
    }

    /**
     * Kept in a field so updateDownloadsThenInstalls can read the download id Login stores.
     */
    private Login login;

    private Dialog updateDialog(String changes) throws Exception {
        startServer(changes);
        login = start(true);
        // Reset after start, so dialogs from the start do not count and the latest dialog is the
        // one the login reply opens.
        ShadowDialog.reset();
        clickLogin(login, "tao", "pw1", "gp1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the server's version 2.5.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("2.5"));
        return dialog;
    }

    @Test
    public void onlineUpdateOpensTheDownloadAddress() throws Exception {
        // With netupdate, the accept button opens the download address in a viewer.
        Dialog dialog = updateDialog("{\"version\":2.5,\"netupdate\":true}");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8765/yuntyrj.apk", intent.getDataString());
    }

    @Test
    public void updateDownloadsThenInstalls() throws Exception {
        Dialog dialog = updateDialog("{\"version\":2.5}");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Accepting without netupdate queues exactly one download of the apk address.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(login.downloadId);
        assertEquals("http://127.0.0.1:8765/yuntyrj.apk", shadowOf(request).getUri().toString());
        // The download is marked finished, and the completion broadcast is sent with its id, as
        // the system would.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, login.downloadId));
        idle();
        Intent install = nextStarted();
        // Completion starts an install intent for an apk served through the app's file provider.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.belrevik.yuntyrj.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void declinedForcedUpdateFinishesLogin() throws Exception {
        // With forceupdate, declining ends Login instead of going on.
        startServer("{\"version\":2.5,\"forceupdate\":true}");
        Login login = start(true);
        clickLogin(login, "tao", "pw1", "gp1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
    }

    @Test
    public void savedAccountsComeBackWithTheirOwnValues() throws Exception {
        Login login = start(true);
        // No server is running, yet both accounts are stored with their passwords from the clicks
        // alone.
        clickLogin(login, "tao", "pw1", "gp1");
        clickLogin(login, "li", "pw2", "gp2");
        // Finishing and starting again shows that the accounts outlast the activity.
        login.finish();

        login = start(true);
        Spinner spinner = login.findViewById(R.id.spi2);
        assertEquals(2, spinner.getCount());
        for (int i = 0; i < 2; i++) {
            // Picking an account fills all three fields with that account's own values, in saved
            // order.
            spinner.setSelection(i);
            idle();
            String[] want = i == 0 ? new String[]{"tao", "pw1", "gp1"} : new String[]{"li", "pw2", "gp2"};
            assertEquals(want[0], ((EditText) login.findViewById(R.id.edt1)).getText().toString());
            assertEquals(want[1], ((EditText) login.findViewById(R.id.edt2)).getText().toString());
            assertEquals(want[2], ((EditText) login.findViewById(R.id.edt3)).getText().toString());
        }
        ((CheckBox) login.findViewById(R.id.savepwd)).setChecked(false);
        assertEquals(1, spinner.getCount());
        assertEquals("tao", spinner.getItemAtPosition(0));
    }

    @Test
    public void linksOpenTheirPages() {
        Login login = start(true);
        login.findViewById(R.id.fxtxt).performClick();
        // The share links start a chooser; the intent wrapped inside names the target app's
        // package.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Login.PACKAGE_MOBILE_QQ, share.getComponent().getPackageName());
        login.findViewById(R.id.wxtxt).performClick();
        share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Login.PACKAGE_WECHAT, share.getComponent().getPackageName());

        login.findViewById(R.id.txtbuy).performClick();
        Intent buy = nextStarted();
        // The buy link opens web_page, which loads the address it was given.
        web_page page = Robolectric.buildActivity(web_page.class, buy).setup().get();
        assertEquals("http://www.vendor.example/appyun/buyer.asp?type=tyrj",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
        login.findViewById(R.id.bt2).performClick();
        // bt2 also opens web_page.
        assertEquals(web_page.class.getName(), nextStarted().getComponent().getClassName());

        login.findViewById(R.id.txwx).performClick();
        assertEquals("目前还不支持微信登录！", toast());
    }

    @Test
    public void wechatImageGoesThroughWxLoginBackToLogin() {
        Login login = start(true);
        login.findViewById(R.id.wximg).performClick();
        assertTrue(login.isFinishing());
        Intent wx = nextStarted();
        // Reset so the toast checked next comes from wxLogin and not from Login.
        ShadowToast.reset();
        wxLogin stand = Robolectric.buildActivity(wxLogin.class, wx).setup().get();
        assertEquals("目前还不支持微信登录！", toast());
        assertTrue(stand.isFinishing());
        // wxLogin's intent builds a working Login again, with the same title as one started by the
        // launcher.
        Login again = Robolectric.buildActivity(Login.class, nextStarted()).setup().get();
        assertEquals("小白桃园人家云V1.0", ((TextView) again.findViewById(R.id.txcap)).getText().toString());
    }

    @Test
    public void backTwiceFinishes() {
        Login login = start(true);
        login.onBackPressed();
        // The first Back only warns.
        assertEquals("再按一次返回退出程序", toast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutStorageTheDialogAsks() {
        // Without the storage permissions, start shows a dialog asking for them.
        start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("辅助需要保存和读取配置信息，所以需要读写存储权限，请务必开通权限！"));
    }

    @Test
    public void backFromMainShowsTheWaitPopup() throws Exception {
        startServer("{}");
        Login login = start(true);
        Main2Activity main2 = login(login);
        // After 9000 ms on the clock, the login progress popup is gone.
        idleFor(9000);
        assertFalse(popupShows(ProgressBar.class));
        main2.onBackPressed();
        assertTrue(main2.isFinishing());
        // Delivers a cancelled result (code 0) to Login, as returning from Main2Activity would;
        // Login then shows the wait popup again.
        shadowOf(login).receiveResult(main2.getIntent(), 0, null);
        assertTrue(popupShows(ProgressBar.class));
    }
}
