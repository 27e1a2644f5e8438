/*
 * Drives the account screens end to end under Robolectric against a test server whose store the
 * tests read and write directly: to create users, look up SMS codes and tokens, and set the
 * offered app version. Each test reaches its screen through real clicks, either from the launcher
 * or from a logged-in main screen. The helpers click a view and follow the activity it starts,
 * poll with runUntil for asynchronous results, and read toasts and dialogs through Robolectric
 * shadows. Freshly drawn phone numbers keep tests from colliding on existing accounts.
 */
package com.talnoria.jpzclim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.cache.UserCacheManager;
import com.hyphenate.chatuidemo.ui.ServiceCheckActivity;
import com.talnoria.jpzclim.activity.LoginXActivity;
import com.talnoria.jpzclim.activity.LoginXMsgActivity;
import com.talnoria.jpzclim.activity.ModifyMActivity;
import com.talnoria.jpzclim.activity.QrCodeActivity;
import com.talnoria.jpzclim.activity.RegisterXActivity;
import com.talnoria.jpzclim.activity.SetUserActivity;
import com.talnoria.jpzclim.activity.WeLoginActivity;
import com.talnoria.jpzclim.utils.ShareTokenUtils;
import com.xheng.country.PickActivity;
import com.xheng.view.bottombar.BottomBarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: logging in by SMS code and by password, registering, the country picker, the update check, logging out, the service page. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {
    private static final Random RANDOM = new Random();
    private static final String PASSWORD = "secret123";

    /** A mainland mobile number no user on the server has yet. */
    private static String newPhone() {
        String phone;
        // Builds "139" followed by eight zero-padded digits, so nextInt 4207 gives 13900004207.
        // The loop draws again while the store already has a user with that phone.
        do phone = String.format("139%08d", RANDOM.nextInt(100000000)); while (server.store.userByPhone(phone) != null);
        return phone;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's way to the login entry: splash, advert request, guide, WeLoginActivity. */
    private static WeLoginActivity welcome() throws Exception {
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        // Moves the main looper's clock three seconds ahead so messages posted with delays up to
        // that run. It then waits, with a limit of 30000, for WeLoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(WeLoginActivity.class, 30000);
    }

    /** Taps "get code" and waits until the server has sent the SMS and the screen counts down; returns the code. */
    private static String requestCode(Activity screen, int button, String phone) throws Exception {
        TextView getCode = screen.findViewById(button);
        getCode.performClick();
        // Both conditions must hold: the store has a code for this phone, and the button shows the
        // countdown suffix. That way the code is read only after the screen has accepted the send.
        assertTrue(runUntil(() -> server.store.lastSmsCode(phone) != null && getCode.getText().toString().endsWith("秒后重新发送"), 20000));
        return server.store.lastSmsCode(phone);
    }

    /** Clicks the view and starts the screen it asks for. */
    private static <T extends Activity> T open(Activity screen, int id, Class<T> type) throws Exception {
        screen.findViewById(id).performClick();
        return follow(type, 5000);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the view and waits for the toast it leads to; returns its text. */
    private static String toastOf(View view) throws Exception {
        // Counting toasts before the click, rather than just reading the latest one, keeps a toast
        // left over from an earlier step from passing for this one.
        int before = ShadowToast.shownToastCount();
        view.performClick();
        assertTrue("no toast", runUntil(() -> ShadowToast.shownToastCount() > before, 10000));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The clickable view that holds the given text. */
    private static View withText(View root, String text) {
        // Searches depth-first. On a text match it climbs the parents until it reaches a clickable
        // one, because a row often takes the click rather than its label; if no ancestor is
        // clickable, the topmost View is returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the country row, picks the country with the dialling code in PickActivity and hands the answer back. */
    private static void pickCountry(Activity screen, int row, int code) throws Exception {
        PickActivity pick = open(screen, row, PickActivity.class);
        View list = pick.getWindow().getDecorView();
        EditText search = null;
        // The last EditText among the focusable views of the picker's window is taken as the
        // search box.
        for (View v : list.getFocusables(View.FOCUS_DOWN)) if (v instanceof EditText) search = (EditText) v;
        search.setText(String.valueOf(code));
        // Waits for the filtered list to show the "+code" row before the click on the next line
        // looks it up again.
        runUntil(() -> withText(list, "+" + code) != null, 2000);
        withText(list, "+" + code).performClick();
        assertTrue(pick.isFinishing());
        // The picker's result code and intent are handed to the calling screen's onActivityResult
        // through its shadow, and that is what fills in the screen's country field here.
        shadowOf(screen).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    /** Logs in by password and opens the "me" tab, once it shows the user's name from the server. */
    private static MainXActivity mePage(String phone) throws Exception {
        MainXActivity main = loginAs(phone, PASSWORD);
        ViewGroup bar = main.findViewById(R.id.bottom_nav);
        int tab = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            // tab counts only BottomBarItem children, and the post-increment compares before
            // counting up, so the third bottom item (tab 2) gets the click.
            if (bar.getChildAt(i) instanceof BottomBarItem && tab++ == 2) bar.getChildAt(i).performClick();
        }
        String nick = server.store.userByPhone(phone).nick;
        // Waiting for the server's nick to appear shows that the profile request finished, not
        // just that the tab opened.
        assertTrue(runUntil(() -> nick.equals(text(main, R.id.tv_mine_name)), 10000));
        return main;
    }

    // ------------------------------------------------------------------ SMS login

    @Test
    public void smsLoginFromTheWelcomeScreen() throws Exception {
        String phone = newPhone();
        WeLoginActivity welcome = welcome();
        LoginXMsgActivity login = open(welcome, R.id.btn_welogin_msg, LoginXMsgActivity.class);
        type(login, R.id.et_login_mobile, phone);
        String code = requestCode(login, R.id.tv_login_yzm, phone);
        TextView getCode = login.findViewById(R.id.tv_login_yzm);
        // A second tap during the countdown is refused with this toast, and no new code is sent.
        assertEquals("请稍后点击", toastOf(getCode));
        // Sixty-one seconds of looper time runs out the whole countdown, after which the button
        // offers to fetch a new code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取验证码", getCode.getText().toString());

        type(login, R.id.et_login_code, code);
        login.findViewById(R.id.btn_xlogin).performClick();
        follow(MainXActivity.class, 10000);
        assertTrue("the login screens close", welcome.isFinishing() && login.isFinishing());
        Store.User user = server.store.userByPhone(phone);
        assertNotNull("a new number gets an account", user);
        // The stored token must resolve to the same server user, and the chat client must be
        // logged in under that user's id.
        assertEquals(user.id, server.store.userByToken(ShareTokenUtils.getToken(app())).id);
        assertEquals(user.id, EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void smsLoginChecks() throws Exception {
        String phone = newPhone();
        LoginXMsgActivity login = open(welcome(), R.id.btn_welogin_msg, LoginXMsgActivity.class);
        View getCode = login.findViewById(R.id.tv_login_yzm);
        View loginButton = login.findViewById(R.id.btn_xlogin);
        assertEquals("请先获取验证码", toastOf(loginButton));
        assertEquals("请输入手机号", toastOf(getCode));
        type(login, R.id.et_login_mobile, "12345678901");
        assertEquals("您输入的手机号不正确，请重新输入", toastOf(getCode));
        // A malformed number is rejected on the device, so the store never holds a code for it.
        assertNull(server.store.lastSmsCode("12345678901"));

        type(login, R.id.et_login_mobile, phone);
        String code = requestCode(login, R.id.tv_login_yzm, phone);
        // Changing the number after the code was sent is caught even though the code itself is
        // valid.
        type(login, R.id.et_login_mobile, newPhone());
        type(login, R.id.et_login_code, code);
        assertEquals("手机号发生变更!", toastOf(loginButton));
        type(login, R.id.et_login_mobile, phone);
        type(login, R.id.et_login_code, "");
        assertEquals("请填写验证码", toastOf(loginButton));
        // Chooses a six-digit value that differs from the real code, so the wrong-code path runs
        // whatever code the server issued.
        type(login, R.id.et_login_code, code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", toastOf(loginButton));
        assertNull(server.store.userByPhone(phone));
        assertFalse(EMClient.getInstance().isLoggedInBefore());
    }

    // ------------------------------------------------------------------ the country picker

    @Test
    public void pickTheDiallingCountry() throws Exception {
        WeLoginActivity welcome = welcome();
        LoginXMsgActivity login = open(welcome, R.id.btn_welogin_msg, LoginXMsgActivity.class);
        pickCountry(login, R.id.line_login_code, 44);
        assertEquals("+44", text(login, R.id.tv_login_code));
        // A number outside China is now sent with the picked code, unchecked by the mainland rule.
        String uk = "77009" + (100000 + RANDOM.nextInt(900000));
        type(login, R.id.et_login_mobile, uk);
        requestCode(login, R.id.tv_login_yzm, uk);

        RegisterXActivity register = open(welcome, R.id.btn_welogin_register, RegisterXActivity.class);
        pickCountry(register, R.id.line_register_code, 852);
        assertEquals("+852", text(register, R.id.tv_register_intercode));

        mePage(newPhone()).findViewById(R.id.line_new_set_head).performClick();
        SetUserActivity account = follow(SetUserActivity.class, 5000);
        ModifyMActivity changePhone = open(account, R.id.line_setuser_setphone, ModifyMActivity.class);
        pickCountry(changePhone, R.id.line_login_code, 81);
        assertEquals("+81", text(changePhone, R.id.tv_login_code));
    }

    // ------------------------------------------------------------------ password login

    @Test
    public void passwordLoginByAccountId() throws Exception {
        // The user is created directly in the store, so the login uses the accountId the store
        // assigned instead of the phone.
        Store.User user = server.store.createUser(newPhone(), PASSWORD);
        LoginXActivity login = open(welcome(), R.id.btn_welogin_pass, LoginXActivity.class);
        View loginButton = login.findViewById(R.id.btn_xlogin);
        assertEquals("请输入手机号或畅撩号", toastOf(loginButton));
        type(login, R.id.et_login_mobile, user.accountId);
        assertEquals("请填写密码", toastOf(loginButton));
        type(login, R.id.et_login_code, "wrong-one");
        assertEquals("账号或密码错误", toastOf(loginButton));
        assertFalse(EMClient.getInstance().isLoggedInBefore());

        type(login, R.id.et_login_code, PASSWORD);
        loginButton.performClick();
        follow(MainXActivity.class, 10000);
        assertEquals(user.id, server.store.userByToken(ShareTokenUtils.getToken(app())).id);
        assertEquals(user.id, EMClient.getInstance().getCurrentUser());

        // With the session stored, either login screen hands on to the main screen and closes.
        for (Class<? extends Activity> type : Arrays.asList(LoginXActivity.class, LoginXMsgActivity.class)) {
            // The screen is already finishing when launch returns, which shows that a stored
            // session sends it straight on to the main screen.
            assertTrue(launch(new Intent(app(), type)).isFinishing());
            follow(MainXActivity.class, 5000);
        }
    }

    // ------------------------------------------------------------------ registering

    @Test
    public void registerThenLandLoggedIn() throws Exception {
        String phone = newPhone();
        RegisterXActivity register = open(welcome(), R.id.btn_welogin_register, RegisterXActivity.class);
        View registerButton = register.findViewById(R.id.btn_xregister);
        type(register, R.id.et_register_mobile, phone);
        assertEquals("请先获取验证码", toastOf(registerButton));
        type(register, R.id.et_register_code, requestCode(register, R.id.tv_register_yzm, phone));
        assertEquals("请填写密码", toastOf(registerButton));

        type(register, R.id.et_register_pass, PASSWORD);
        registerButton.performClick();
        follow(MainXActivity.class, 10000);
        Store.User user = server.store.userByPhone(phone);
        // The store keeps the password exactly as the register screen sent it, so it compares
        // equal to PASSWORD.
        assertEquals(PASSWORD, user.password);
        assertEquals(user.id, server.store.userByToken(ShareTokenUtils.getToken(app())).id);
        assertEquals(user.id, EMClient.getInstance().getCurrentUser());
    }

    // ------------------------------------------------------------------ the update check

    @Test
    public void updateCheckOffersANewerVersion() throws Exception {
        Store store = server.store;
        try {
            store.appVersionCode = 2;
            store.appVersionName = "2.0";
            // The store now offers version 2, named 2.0, with an uploaded four-byte file saved
            // under the APK MIME type and extension as its download.
            store.appUrl = store.saveUpload(new byte[]{'P', 'K', 3, 4}, "application/vnd.android.package-archive", ".apk");
            open(welcome(), R.id.btn_welogin_msg, LoginXMsgActivity.class);
            assertTrue("SMS login screen", runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
            AlertDialog atLogin = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本 2.0", shadowOf(atLogin).getTitle().toString());
            atLogin.dismiss();

            MainXActivity main = mePage(newPhone());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // Compared by identity with atLogin, because getLatestAlertDialog keeps returning the
            // last shown dialog even after it is dismissed.
            assertTrue("main screen", runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != atLogin, 10000));
            AlertDialog atMain = ShadowAlertDialog.getLatestAlertDialog();
            atMain.dismiss();

            View versionRow = withText(main.findViewById(R.id.line_mine_add_view), "系统版本");
            versionRow.performClick();
            assertTrue("me page", runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != atMain, 10000));
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
            // Accepting the offer must queue exactly one DownloadManager request, and that request
            // must point at the store's file URL for the upload.
            assertEquals(1, shadowOf(dm).getRequestCount());
            assertEquals(store.fileUrl(store.appUrl), shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

            // With the server back at version 1, the same row answers with a toast, and the latest
            // dialog is still the offer, so no new dialog opened.
            store.appVersionCode = 1;
            assertEquals("已经是最新版本.", toastOf(versionRow));
            assertSame("no offer when current", offer, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Restored in finally because the store is static and shared, so later tests must see
            // version 1 with no download.
            store.appVersionCode = 1;
            store.appVersionName = "1.0";
            store.appUrl = null;
        }
    }

    // ------------------------------------------------------------------ logging out

    @Test
    public void logOutFromTheAccountPage() throws Exception {
        String phone = newPhone();
        MainXActivity main = mePage(phone);
        String me = server.store.userByPhone(phone).id;
        // The user has to be in the cache first, so the null after logout proves logout removed
        // it.
        assertTrue(runUntil(() -> UserCacheManager.getFromCache(me) != null, 5000));
        main.findViewById(R.id.line_new_set_head).performClick();
        SetUserActivity account = follow(SetUserActivity.class, 5000);
        account.findViewById(R.id.line_bottom).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(confirm.getWindow().getDecorView()).contains("确定要退出吗?"));
        confirm.findViewById(R.id.tv_sendmsg_ok).performClick();

        LoginXMsgActivity again = follow(LoginXMsgActivity.class, 10000);
        assertTrue(account.isFinishing());
        // Logout leaves an empty stored token and logs the chat client out.
        assertEquals("", ShareTokenUtils.getToken(app()));
        assertFalse(EMClient.getInstance().isLoggedInBefore());
        assertNull(UserCacheManager.getFromCache(me));

        // The same user comes back in by SMS code.
        type(again, R.id.et_login_mobile, phone);
        type(again, R.id.et_login_code, requestCode(again, R.id.tv_login_yzm, phone));
        again.findViewById(R.id.btn_xlogin).performClick();
        follow(MainXActivity.class, 10000);
        // Getting the same server id back shows that an SMS login with a known phone reuses the
        // account instead of creating a new one.
        assertEquals(me, EMClient.getInstance().getCurrentUser());
    }

    // ------------------------------------------------------------------ the service page

    @Test
    public void servicePageFromLoginAndFromTheQrImage() throws Exception {
        LoginXMsgActivity login = open(welcome(), R.id.btn_welogin_msg, LoginXMsgActivity.class);
        ServiceCheckActivity fromLogin = open(login, R.id.tv_login_service, ServiceCheckActivity.class);
        // The service page reports its check asynchronously, hence the wait for the app-service
        // line.
        assertTrue(runUntil(() -> text(fromLogin, R.id.tv_service_result).contains("应用服务: 正常"), 10000));

        mePage(newPhone()).findViewById(R.id.line_new_set_head).performClick();
        SetUserActivity account = follow(SetUserActivity.class, 5000);
        QrCodeActivity qr = open(account, R.id.line_setuser_setqrcode, QrCodeActivity.class);
        View image = qr.findViewById(R.id.iv_qrdata_img);
        // Six taps in all: one after a second of idling, then five at 200 ms intervals. By the
        // third tap the page must show the "cl:1.0" line, and after the sixth the service page
        // must open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        image.performClick();
        for (int tap = 1; tap <= 5; tap++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            image.performClick();
            if (tap == 2) assertTrue(visibleTexts(qr.getWindow().getDecorView()).contains("线上  cl:1.0"));
        }
        follow(ServiceCheckActivity.class, 5000);
    }
}
