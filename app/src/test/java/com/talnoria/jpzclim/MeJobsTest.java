package com.talnoria.jpzclim;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnoria.jpzclim.activity.ModifyActivity;
import com.talnoria.jpzclim.activity.ModifyMActivity;
import com.talnoria.jpzclim.activity.ResetXActivity;
import com.talnoria.jpzclim.activity.SetUserActivity;
import com.talnoria.jpzclim.utils.ToolsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.test.platform.app.InstrumentationRegistry;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "me" page jobs (B2-B9), from the "me" tab of the main screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest extends AppTestBase {
    private static final AtomicInteger seq = new AtomicInteger((int) (System.currentTimeMillis() % 1000) * 1000);

    private static String freshPhone() {
        return String.format("137%08d", seq.incrementAndGet());
    }

    /** Lets the app's one-second click guard pass again (tests click faster than people). */
    private static void clickGuardOff() throws Exception {
        Field f = ToolsUtils.class.getDeclaredField("lastClick");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    /** Logs a new user in and opens the "me" tab; returns the main screen once the header shows the profile. */
    private static MainXActivity openMe(String phone) throws Exception {
        MainXActivity main = loginAs(phone, "secret1");
        ((ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(2).performClick();
        TextView name = main.findViewById(R.id.tv_mine_name);
        assertTrue("header filled", runUntil(() -> name.getText().length() > 0, 5000));
        return main;
    }

    /** The "me" header row opens the profile settings screen. */
    private static SetUserActivity openSetUser(MainXActivity main) throws Exception {
        clickGuardOff();
        main.findViewById(R.id.line_new_set_head).performClick();
        return follow(SetUserActivity.class, 5000);
    }

    /** Hands a finished screen's result back to the screen that started it, as the system does. */
    private static void returnResult(Activity from, Activity to) {
        Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The user comes back to a screen: it is paused and resumed. */
    private static void backTo(Activity activity) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnResume(activity);
    }

    /** The view showing this text on the screen (the first one found). */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of this kind on the screen. */
    private static <T extends View> T firstOf(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean toastSays(String text) throws Exception {
        return runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void changeNickname() throws Exception {
        String phone = freshPhone();
        MainXActivity main = openMe(phone);
        SetUserActivity setUser = openSetUser(main);
        setUser.findViewById(R.id.line_setuser_setname).performClick();
        ModifyActivity modify = follow(ModifyActivity.class, 5000);

        String before = server.store.userByPhone(phone).nick;
        modify.findViewById(R.id.right_layout).performClick();
        Dialog empty = ShadowDialog.getLatestDialog();
        assertNotNull("empty name is refused", empty);
        assertTrue(empty.isShowing());
        assertEquals(before, server.store.userByPhone(phone).nick);
        empty.dismiss();

        ((EditText) modify.findViewById(R.id.edit_xsearch)).setText("NewNick");
        modify.findViewById(R.id.right_layout).performClick();
        assertTrue(runUntil(modify::isFinishing, 5000));
        assertEquals("newnick", server.store.userByPhone(phone).nick);
        returnResult(modify, setUser);
        TextView setUserName = setUser.findViewById(R.id.tv_mine_name);
        assertTrue(runUntil(() -> "newnick".equals(setUserName.getText().toString()), 5000));

        setUser.finish();
        backTo(main);
        TextView meName = main.findViewById(R.id.tv_mine_name);
        assertTrue("the me page shows the new name", runUntil(() -> "newnick".equals(meName.getText().toString()), 5000));
    }

    @Test
    public void setNewPassword() throws Exception {
        String phone = freshPhone();
        MainXActivity main = openMe(phone);
        SetUserActivity setUser = openSetUser(main);
        setUser.findViewById(R.id.line_setuser_setpass).performClick();
        ResetXActivity reset = follow(ResetXActivity.class, 5000);
        EditText pass = reset.findViewById(R.id.et_reset_newpass);
        EditText again = reset.findViewById(R.id.et_reset_newpasstwo);

        reset.findViewById(R.id.right_layout).performClick();
        assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
        pass.setText("newpass7");
        reset.findViewById(R.id.right_layout).performClick();
        assertEquals("再次填写确认", ShadowToast.getTextOfLatestToast());
        again.setText("newpass8");
        reset.findViewById(R.id.right_layout).performClick();
        assertEquals("两次填写密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", server.store.userByPhone(phone).password);

        again.setText("newpass7");
        reset.findViewById(R.id.right_layout).performClick();
        assertTrue(toastSays("设置成功"));
        assertTrue(reset.isFinishing());
        assertEquals("newpass7", server.store.userByPhone(phone).password);
        setUser.findViewById(R.id.line_bottom).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue("logged out", runUntil(setUser::isFinishing, 5000));
        assertNotNull("a password login with the new one works", loginAs(phone, "newpass7"));
    }

    @Test
    public void changeBoundPhone() throws Exception {
        String phone = freshPhone();
        String newPhone = freshPhone();
        SetUserActivity setUser = openSetUser(openMe(phone));
        setUser.findViewById(R.id.line_setuser_setphone).performClick();
        ModifyMActivity modify = follow(ModifyMActivity.class, 5000);
        ((EditText) modify.findViewById(R.id.edit_xsearch)).setText(newPhone);
        modify.findViewById(R.id.tv_login_yzm).performClick();
        assertTrue("code sent", runUntil(() -> server.store.lastSmsCode(newPhone) != null, 5000));
        ((EditText) modify.findViewById(R.id.et_login_code)).setText(server.store.lastSmsCode(newPhone));
        modify.findViewById(R.id.right_layout).performClick();

        assertTrue(runUntil(modify::isFinishing, 5000));
        assertEquals(newPhone, server.store.userByPhone(newPhone).phone);
        assertEquals(null, server.store.userByPhone(phone));
        returnResult(modify, setUser);
        TextView shown = setUser.findViewById(R.id.tv_view_contentone);
        assertTrue("the new number is shown", runUntil(() -> newPhone.equals(shown.getText().toString()), 5000));
    }

    @Test
    public void changeBoundPhoneChecks() throws Exception {
        String phone = freshPhone();
        SetUserActivity setUser = openSetUser(openMe(phone));
        setUser.findViewById(R.id.line_setuser_setphone).performClick();
        ModifyMActivity modify = follow(ModifyMActivity.class, 5000);
        EditText number = modify.findViewById(R.id.edit_xsearch);
        EditText code = modify.findViewById(R.id.et_login_code);
        View send = modify.findViewById(R.id.tv_login_yzm);
        View done = modify.findViewById(R.id.right_layout);

        done.performClick();
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        send.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        number.setText("7700900123");
        send.performClick();
        assertEquals("您输入的手机号不正确，请重新输入", ShadowToast.getTextOfLatestToast());

        // another country: its numbers are not checked as mainland ones
        modify.findViewById(R.id.line_login_code).performClick();
        Activity pick = startNext();
        firstOf(pick.getWindow().getDecorView(), EditText.class).setText("44");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((View) withText(pick.getWindow().getDecorView(), "+44").getParent()).performClick();
        returnResult(pick, modify);
        assertEquals("+44", ((TextView) modify.findViewById(R.id.tv_login_code)).getText().toString());
        send.performClick();
        assertTrue("code sent", runUntil(() -> server.store.lastSmsCode("7700900123") != null, 5000));
        runUntil(() -> false, 200);
        send.performClick();
        assertEquals("请稍后点击", ShadowToast.getTextOfLatestToast());

        number.setText("7700900124");
        done.performClick();
        assertEquals("手机号发生变更!", ShadowToast.getTextOfLatestToast());
        number.setText("7700900123");
        done.performClick();
        assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast());
        code.setText("000000".equals(server.store.lastSmsCode("7700900123")) ? "111111" : "000000");
        done.performClick();
        assertTrue(toastSays("验证码错误"));
        assertEquals(phone, server.store.userByPhone(phone).phone);
        assertTrue(!modify.isFinishing());
    }
}
