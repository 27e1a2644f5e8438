/*
 * Drives the app's "me" tab end to end under Robolectric. Each test logs in a freshly numbered
 * user, walks the screens by clicking views, and checks what the screens show as well as what the
 * server's store holds afterwards. Helpers play the system's and other apps' part: gallery, camera
 * and crop results, permission answers, album scans for the QR scanner, and incoming chat
 * messages. Static state is reset around them: the FileProvider root cache before each test, and
 * the app's click-guard timestamp before guarded clicks. Native graphics mode gives bitmaps real
 * pixels, which the avatar, QR and corner checks compress, decode and read.
 */
package com.talnoria.jpzclim;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.DemoModel;
import com.hyphenate.chatuidemo.ui.OfflinePushSettingsActivity;
import com.hyphenate.easeui.widget.EaseSwitchButton;
import com.talnoria.jpzclim.activity.AboutActivity;
import com.talnoria.jpzclim.activity.AboutContentActivity;
import com.talnoria.jpzclim.activity.MsgXActivity;
import com.talnoria.jpzclim.activity.ModifyActivity;
import com.talnoria.jpzclim.activity.QrCodeActivity;
import com.talnoria.jpzclim.activity.UserDetaXActivity;
import com.talnoria.jpzclim.bean.QrCodeBean;
import com.vondear.rxtools.view.RxQRCode;
import com.zxing.activity.CaptureActivity;
import com.zxing.util.Constant;
import com.talnoria.jpzclim.activity.ModifyMActivity;
import com.talnoria.jpzclim.activity.ResetXActivity;
import com.talnoria.jpzclim.activity.SetUserActivity;
import com.talnoria.jpzclim.utils.ToolsUtils;
import com.talnoria.jpzclim.view.ImageLoadView;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.test.platform.app.InstrumentationRegistry;
import stubserver.ChatStore;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "me" page, from the "me" tab of the main screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeJobsTest extends AppTestBase {
    /**
     * Shared by phone numbers and message ids, so no two values repeat within a run. The cast
     * binds before the multiplication, so the start is the clock's last three millisecond digits
     * times 1000; a clock ending in 437 starts at 437000.
     */
    private static final AtomicInteger seq = new AtomicInteger((int) (System.currentTimeMillis() % 1000) * 1000);

    private static String freshPhone() {
        // Zero-pads to eight digits after the prefix, giving eleven-digit numbers: 437001 becomes
        // "13700437001". Any value up to 99,999,999 keeps that length.
        return String.format("137%08d", seq.incrementAndGet());
    }

    /** Each test has its own storage folders: the file provider must not keep the last test's (it caches them statically). */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is static, so it is read with a null receiver. If the library renames it,
        // getDeclaredField throws NoSuchFieldException and every test fails in this step.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Lets the app's one-second click guard pass again (tests click faster than people). */
    private static void clickGuardOff() throws Exception {
        // Static long, so setLong takes a null receiver. Zero puts the last click at the epoch,
        // far outside the one-second window.
        Field f = ToolsUtils.class.getDeclaredField("lastClick");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    /** Logs a new user in and opens the "me" tab; returns the main screen once the header shows the profile. */
    private static MainXActivity openMe(String phone) throws Exception {
        // Every user in these tests has the password "secret1"; setNewPassword checks that the
        // server still holds it after refused attempts. The tab click below takes the third child
        // of the bottom bar.
        MainXActivity main = loginAs(phone, "secret1");
        ((ViewGroup) main.findViewById(R.id.bottom_nav)).getChildAt(2).performClick();
        TextView name = main.findViewById(R.id.tv_mine_name);
        // The header is filled after the tab opens, so the test waits up to five seconds for a
        // non-empty name rather than reading it at once.
        assertTrue("header filled", runUntil(() -> name.getText().length() > 0, 5000));
        return main;
    }

    /** The "me" header row opens the profile settings screen. */
    private static SetUserActivity openSetUser(MainXActivity main) throws Exception {
        // openMe has just clicked the tab, so without this reset the header click would fall
        // inside the guard's window.
        clickGuardOff();
        main.findViewById(R.id.line_new_set_head).performClick();
        return follow(SetUserActivity.class, 5000);
    }

    /** The screen the app asked for last (null when none since the last look). */
    private static Intent startedForResult(Activity activity) {
        // The shadow keeps requests in a queue, and this call removes the oldest one still queued.
        ShadowActivity.IntentForResult last = shadowOf(activity).getNextStartedActivityForResult();
        // Draining the rest means the next call sees only requests made after this one.
        // pickFromGallery depends on this: its second call must return the crop request, not
        // something left over.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // older requests were already handled
        }
        // Null when the screen asked for nothing, which changeAvatarChecks uses to show that an
        // unreadable picture never reaches the cropper.
        return last == null ? null : last.intent;
    }

    /** Hands a finished screen's result back to the screen that started it, as the system does. */
    private static void returnResult(Activity from, Activity to) {
        // The finished screen's own starting intent is passed as the request; the shadow uses it
        // to find the request code the target started it with. The target must have started it for
        // a result.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The user comes back to a screen: it is paused and resumed. */
    private static void backTo(Activity activity) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Pause comes before resume, as on a real return. Tests read refreshed header data only
        // after this pair has run.
        in.callActivityOnPause(activity);
        in.callActivityOnResume(activity);
    }

    /** The view showing this text on the screen (the first one found). */
    private static View withText(View root, String text) {
        // Depth-first and pre-order: the root is tested before its children, and the first match
        // in child order wins. The match is exact and case-sensitive. Returns null when nothing
        // matches.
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
        // Same walk as withText but matches by class, subclasses included; used to reach the first
        // edit box on the country picker.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A square picture file of the given side, as a phone's gallery holds one. */
    private static File picture(String name, int side) throws Exception {
        // Every pixel is opaque red. roundCornerImage reads the centre pixel against Color.RED,
        // and scanOtherCodes scans such a picture as one with no code in it.
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Same name, same file: a later call with the name overwrites the earlier picture.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the bytes read back are exactly
            // this bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The avatar row's sheet: picks this picture from the gallery; returns what the app asks for next (the crop). */
    private static Intent pickFromGallery(SetUserActivity setUser, File picture) {
        setUser.findViewById(R.id.line_new_set_head).performClick();
        // The sheet is the latest dialog; its gallery option is found by its label, and the call
        // fails with an exception if the label is missing.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择").performClick();
        Intent gallery = startedForResult(setUser);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The result carries a plain file Uri, as a gallery would return a chosen picture.
        shadowOf(setUser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The crop request, or null if the app refused the picture and asked for nothing further.
        return startedForResult(setUser);
    }

    /** What uCrop's screen does with a 1:1 crop (it needs its native library, not had here): writes the result where asked. */
    private static void crop(SetUserActivity setUser, Intent crop, byte[] cropped) throws Exception {
        // The output Uri's path is used directly as a file path, so the bytes land where the app
        // expects to read the crop back.
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            file.write(cropped);
        }
        // The result repeats the output Uri under uCrop's output key, as a successful crop returns
        // it.
        shadowOf(setUser).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
    }

    /** A picture file of what an image view shows. */
    private static File pictureOf(ImageView view, String name) throws Exception {
        // The view's drawable must be a BitmapDrawable; anything else ends in a
        // ClassCastException, and an empty view in a NullPointerException.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) view.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A picture of a QR code holding this text. */
    private static File qrPicture(String text, String name) throws Exception {
        // The view is never attached to a screen; RxQRCode only needs it to hold the bitmap it
        // draws.
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        RxQRCode.createQRCode(text, view);
        return pictureOf(view, name);
    }

    /** The scanner reads a picture from the album and ends with what it read. */
    private static void scanFromAlbum(CaptureActivity capture, File picture) throws Exception {
        // The scanner's album button is found by its label.
        withText(capture.getWindow().getDecorView(), "相册").performClick();
        Intent album = startedForResult(capture);
        shadowOf(capture).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Ten seconds, twice the usual bound, because the scanner decodes the picture before it
        // finishes.
        assertTrue(runUntil(capture::isFinishing, 10000));
    }

    /** The user answers the permission dialog the screen asked for; the answer comes back as the system sends it. */
    private static void answerPermissions(Activity activity, boolean allow) throws Exception {
        // Null when the screen made no request, and then the next line throws.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so the allow case needs no
        // fill.
        int[] results = new int[asked.requestedPermissions.length];
        if (allow) {
            // Granting in the shadow also makes later checkSelfPermission calls report the
            // permission as held; scanOnMePage reads that to skip the dialog on later scans.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The names and results travel in these two extras, which the activity's permission
        // dispatcher reads before calling onRequestPermissionsResult with the original request
        // code.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The dispatcher is not public, so reflection is used. Calling it delivers the answer on
        // the current thread, as the system would deliver it.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, asked.requestCode, answer);
    }

    /** The "me" page's scan row (the camera permission is granted when asked), the picture scanned, the result handed back. */
    private static void scanOnMePage(MainXActivity main, File picture) throws Exception {
        // Read before the click, because the click itself may ask. Only the first scan that finds
        // the camera not yet granted answers a dialog; later scans in the same test go straight to
        // the scanner.
        boolean allowed = main.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        main.findViewById(R.id.line_xsetting_qrcode).performClick();
        if (!allowed) {
            answerPermissions(main, true);
            assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        }
        CaptureActivity capture = follow(CaptureActivity.class, 5000);
        scanFromAlbum(capture, picture);
        // Reset before the result is handed back; scanOtherCodes runs several scans within a
        // second of each other.
        clickGuardOff();
        returnResult(capture, main);
    }

    /** Clicks the row that shows this text (the nearest clickable view around it). */
    private static void clickRow(View root, String text) {
        // Throws if no view shows the text, or if the walk passes the top view without finding one
        // with a click listener.
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** A text message from one user to another through the chat service; true once the logged-in client's listeners have had it. */
    private static boolean textArrives(Store.User from, String to, String text) throws Exception {
        // Sent in the chat server's message shape: an id, a recipient, the type "TXT" and a body
        // holding the text.
        JsonObject msg = new JsonObject();
        // Ids come from the same counter as phone numbers, so each message has its own id and the
        // listener can pick it out.
        String id = "me" + seq.incrementAndGet();
        msg.addProperty("id", id);
        msg.addProperty("to", to);
        msg.addProperty("type", "TXT");
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        msg.add("body", body);
        // An array, because the anonymous listener can change only its element, not a captured
        // local.
        boolean[] heard = {false};
        // added last, so it hears the message after the app's own listeners did
        EMMessageListener listener = new EMMessageListener() {
            public void onMessageReceived(List<EMMessage> messages) {
                // Or-ing keeps the flag set once the id is seen, whatever comes later in the same
                // batch.
                for (EMMessage m : messages) heard[0] |= m.getMsgId().equals(id);
            }
            public void onCmdMessageReceived(List<EMMessage> messages) { }
            public void onMessageRead(List<EMMessage> messages) { }
            public void onMessageDelivered(List<EMMessage> messages) { }
            public void onMessageRecalled(List<EMMessage> messages) { }
            public void onMessageChanged(EMMessage message, Object change) { }
        };
        EMClient.getInstance().chatManager().addMessageListener(listener);
        try {
            ChatStore.of(server.store).send(from.id, msg);
            // Returns false when the message has not been heard within five seconds.
            return runUntil(() -> heard[0], 5000);
        } finally {
            // Removed even when sending throws or the wait times out, so listeners do not pile up
            // over repeated calls.
            EMClient.getInstance().chatManager().removeMessageListener(listener);
        }
    }

    /** The screen has the server's answer to "get code": its button counts down. */
    private static boolean countsDown(Activity modify) {
        // Used together with the server's recorded code, so a test goes on only once both the
        // server and the screen have reacted.
        return ((TextView) modify.findViewById(R.id.tv_login_yzm)).getText().toString().endsWith("秒后重新发送");
    }

    private static boolean toastSays(String text) throws Exception {
        // For toasts that follow a server answer; toasts the screen raises directly are read at
        // once, without waiting.
        return runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void changeNickname() throws Exception {
        // A new number per test keeps each test's account apart from every other one on the shared
        // server.
        String phone = freshPhone();
        MainXActivity main = openMe(phone);
        SetUserActivity setUser = openSetUser(main);
        setUser.findViewById(R.id.line_setuser_setname).performClick();
        ModifyActivity modify = follow(ModifyActivity.class, 5000);

        String before = server.store.userByPhone(phone).nick;
        // Nothing has been typed, so the name is empty; the refusal shows a dialog and the
        // server's nickname stays as it was.
        modify.findViewById(R.id.right_layout).performClick();
        Dialog empty = ShadowDialog.getLatestDialog();
        assertNotNull("empty name is refused", empty);
        assertTrue(empty.isShowing());
        assertEquals(before, server.store.userByPhone(phone).nick);
        empty.dismiss();
        ((EditText) modify.findViewById(R.id.edit_xsearch)).setText("   ");
        modify.findViewById(R.id.right_layout).performClick();
        // Three spaces are treated like an empty name: within a second the screen has not
        // finished, and the server still has the old nickname.
        assertFalse("a blank name is refused too", runUntil(modify::isFinishing, 1000));
        assertEquals(before, server.store.userByPhone(phone).nick);
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) modify.findViewById(R.id.edit_xsearch)).setText("NewNick");
        modify.findViewById(R.id.right_layout).performClick();
        assertTrue(runUntil(modify::isFinishing, 5000));
        assertEquals("NewNick", server.store.userByPhone(phone).nick);
        // The nickname screen's result reaches the profile screen, which then shows the new name.
        returnResult(modify, setUser);
        TextView setUserName = setUser.findViewById(R.id.tv_mine_name);
        assertTrue(runUntil(() -> "NewNick".equals(setUserName.getText().toString()), 5000));

        setUser.finish();
        // The main screen shows the new name only after it has been paused and resumed.
        backTo(main);
        TextView meName = main.findViewById(R.id.tv_mine_name);
        assertTrue("the me page shows the new name", runUntil(() -> "NewNick".equals(meName.getText().toString()), 5000));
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

        // The checks run in a fixed order and raise their toasts right away: missing password,
        // then missing confirmation, then a mismatch. The server keeps "secret1" throughout.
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
        // The success toast follows the server's answer, so the test waits for it before checking
        // that the screen closed and the password changed.
        assertTrue(toastSays("设置成功"));
        assertTrue(reset.isFinishing());
        assertEquals("newpass7", server.store.userByPhone(phone).password);
        setUser.findViewById(R.id.line_bottom).performClick();
        // Logging out asks for confirmation in a dialog before the profile screen closes.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sendmsg_ok).performClick();
        assertTrue("logged out", runUntil(setUser::isFinishing, 5000));
        // Proves that the server accepts the new password for a fresh login.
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
        // Both conditions are required: the server has issued a code for the new number, and the
        // button has started its countdown.
        assertTrue("code sent", runUntil(() -> server.store.lastSmsCode(newPhone) != null && countsDown(modify), 5000));
        ((EditText) modify.findViewById(R.id.et_login_code)).setText(server.store.lastSmsCode(newPhone));
        modify.findViewById(R.id.right_layout).performClick();

        assertTrue(runUntil(modify::isFinishing, 5000));
        assertEquals(newPhone, server.store.userByPhone(newPhone).phone);
        // The account has moved: a lookup by the old number finds nothing.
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

        // Pressing done before asking for a code is refused first, before the number is checked at
        // all.
        done.performClick();
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        send.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Ten digits starting with 7 fail the check the screen applies to mainland numbers.
        number.setText("7700900123");
        send.performClick();
        assertEquals("您输入的手机号不正确，请重新输入", ShadowToast.getTextOfLatestToast());

        // another country: its numbers are not checked as mainland ones
        modify.findViewById(R.id.line_login_code).performClick();
        // The country picker opened by the code row; typing "44" filters its list.
        Activity pick = startNext();
        firstOf(pick.getWindow().getDecorView(), EditText.class).setText("44");
        // Idling the main looper lets the filtered list be laid out before the "+44" entry is
        // searched for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((View) withText(pick.getWindow().getDecorView(), "+44").getParent()).performClick();
        returnResult(pick, modify);
        assertEquals("+44", ((TextView) modify.findViewById(R.id.tv_login_code)).getText().toString());
        send.performClick();
        // The same ten digits are accepted once the country code is +44.
        assertTrue("code sent", runUntil(() -> server.store.lastSmsCode("7700900123") != null && countsDown(modify), 5000));
        // The condition is never true, so this only lets the bound pass; its result is ignored.
        runUntil(() -> false, 200);
        send.performClick();
        // A second send while the countdown runs is refused with a toast.
        assertEquals("请稍后点击", ShadowToast.getTextOfLatestToast());

        number.setText("7700900124");
        done.performClick();
        // The code belongs to the number it was sent to, so done is refused once the number
        // differs.
        assertEquals("手机号发生变更!", ShadowToast.getTextOfLatestToast());
        number.setText("7700900123");
        done.performClick();
        assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast());
        // Picks whichever of two fixed codes differs from the one sent, so the entered code is
        // always wrong.
        code.setText("000000".equals(server.store.lastSmsCode("7700900123")) ? "111111" : "000000");
        done.performClick();
        assertTrue(toastSays("验证码错误"));
        // A wrong code leaves the server's phone unchanged and keeps the screen open.
        assertEquals(phone, server.store.userByPhone(phone).phone);
        assertTrue(!modify.isFinishing());
    }

    @Test
    public void changeAvatar() throws Exception {
        String phone = freshPhone();
        SetUserActivity setUser = openSetUser(openMe(phone));
        File picture = picture("avatar.png", 300);
        // Read before picking, so the upload can be compared byte for byte.
        byte[] bytes = Files.readAllBytes(picture.toPath());
        Intent crop = pickFromGallery(setUser, picture);
        assertNotNull("the picture goes to the cropper", crop);
        crop(setUser, crop, bytes);

        Store.User me = server.store.userByPhone(phone);
        // An empty portrait means none is set; the test waits for the upload to fill it.
        assertTrue("the server holds the new avatar", runUntil(() -> !me.portrait.isEmpty(), 5000));
        // The stored upload equals the cropped bytes exactly, so the app uploads the crop file
        // unchanged.
        assertTrue(Arrays.equals(bytes, server.store.upload(me.portrait).bytes));
        ImageView head = setUser.findViewById(R.id.iv_mine_head);
        assertTrue("the cropped picture is shown", runUntil(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 300, 5000));
        // The crop's output file no longer exists once the upload is done.
        assertTrue("the crop file is gone", !new File(((Uri) crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)).getPath()).exists());
    }

    /** A picture asked for with rounded corners is shown with its corners cut off. */
    @Test
    public void roundCornerImage() throws Exception {
        // A bare activity hosts the view, with a fixed 100 by 100 size matching the picture.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoadView view = new ImageLoadView(host);
        host.setContentView(view, new ViewGroup.LayoutParams(100, 100));
        // The mipmap is the placeholder shown before the picture loads.
        view.loadRoundCornerImage(Uri.fromFile(picture("round.png", 100)).toString(), R.mipmap.ic_group_head);
        assertTrue("the picture is shown", runUntil(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 100, 5000));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Pixel (0, 0) lies in the cut-off corner, so its alpha is zero; pixel (50, 50) is the
        // untouched centre and stays opaque red.
        assertEquals("the corner is cut off", 0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals("the middle stays", Color.RED, shown.getPixel(50, 50));
    }

    @Test
    public void changeAvatarChecks() throws Exception {
        String phone = freshPhone();
        SetUserActivity setUser = openSetUser(openMe(phone));

        // A file with a picture's extension that holds only text.
        File notAPicture = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
        Files.write(notAPicture.toPath(), "no picture".getBytes());
        // The app refuses it with a toast and never asks for a crop.
        assertEquals("nothing to crop", null, pickFromGallery(setUser, notAPicture));
        assertEquals("图片小不能选择", ShadowToast.getTextOfLatestToast());

        // from the camera; the cropper fails
        setUser.findViewById(R.id.line_new_set_head).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照").performClick();
        Intent camera = startedForResult(setUser);
        // The camera intent names where the photo must be written; the shadow content resolver is
        // told to serve a 100-pixel picture from that Uri.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new FileInputStream(picture("photo.png", 100)));
        // No data comes back, because the camera writes the photo to the Uri it was given.
        shadowOf(setUser).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = startedForResult(setUser);
        // The cropper reports an error result carrying a throwable, and the app shows its failure
        // toast.
        shadowOf(setUser).receiveResult(crop, UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, new RuntimeException("crop")));
        assertEquals("裁剪失败", ShadowToast.getTextOfLatestToast());

        // the upload is refused (an empty crop)
        crop(setUser, pickFromGallery(setUser, picture("small.png", 120)), new byte[0]);
        assertTrue(toastSays("上传失败"));
        assertEquals("", server.store.userByPhone(phone).portrait);
    }

    @Test
    public void myQrCard() throws Exception {
        String phone = freshPhone();
        SetUserActivity setUser = openSetUser(openMe(phone));
        setUser.findViewById(R.id.line_setuser_setqrcode).performClick();
        QrCodeActivity card = follow(QrCodeActivity.class, 5000);
        assertTrue(visibleTexts(card.getWindow().getDecorView()).contains("二维码名片"));
        // The card's image is saved so that it can be scanned like a picture from the album.
        File picture = pictureOf(card.findViewById(R.id.iv_qrdata_img), "card.png");

        // A scanner started directly, not from the "me" page, so no camera permission is asked
        // for.
        CaptureActivity capture = (CaptureActivity) launch(new Intent(card, CaptureActivity.class));
        scanFromAlbum(capture, picture);
        String read = shadowOf(capture).getResultIntent().getStringExtra(Constant.INTENT_EXTRA_KEY_QR_SCAN);
        // The scanned text is JSON for a QrCodeBean; type 1 carries a user's server id.
        QrCodeBean bean = new Gson().fromJson(read, QrCodeBean.class);
        assertEquals(1, bean.getType());
        assertEquals(server.store.userByPhone(phone).id, bean.getId());
    }

    @Test
    public void scanUserCard() throws Exception {
        Store.User friend = server.store.createUser(freshPhone(), "secret1");
        // Set directly on the server's store, so the details screen can only have the name from
        // the server.
        friend.nick = "scanned friend";
        MainXActivity main = openMe(freshPhone());
        // A type-1 card for the friend opens the user details screen.
        scanOnMePage(main, qrPicture(new Gson().toJson(new QrCodeBean(1, friend.id)), "friend.png"));
        UserDetaXActivity detail = follow(UserDetaXActivity.class, 5000);
        TextView name = detail.findViewById(R.id.tv_userdetax_name);
        assertTrue(runUntil(() -> "scanned friend".equals(name.getText().toString()), 5000));
    }

    @Test
    public void scanOtherCodes() throws Exception {
        Store.User owner = server.store.createUser(freshPhone(), "secret1");
        Store.Group group = server.store.createGroup(owner.id, "scan group", "", 1);
        String phone = freshPhone();
        MainXActivity main = openMe(phone);
        String me = server.store.userByPhone(phone).id;

        // the camera refused: the app's settings open instead of the scanner
        main.findViewById(R.id.line_xsetting_qrcode).performClick();
        answerPermissions(main, false);
        assertEquals("授权失败,您需要去设置应用权限", ShadowToast.getTextOfLatestToast());
        // The refusal opens the app's system settings screen instead of the scanner.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // With the camera still refused, this first scan asks again and grants it. A type-2 code
        // carrying a group id makes the user join, so the group's members include this user.
        scanOnMePage(main, qrPicture(new Gson().toJson(new QrCodeBean(2, group.id)), "group.png"));
        assertTrue(toastSays("加入成功"));
        assertTrue(group.members.containsKey(me));

        scanOnMePage(main, qrPicture("https://example.org/page", "link.png"));
        // A link is handed to an ACTION_VIEW intent with the scanned text as its data.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/page", browser.getDataString());

        scanOnMePage(main, qrPicture("just some words", "text.png"));
        // Plain text is shown as a toast.
        assertEquals("just some words", ShadowToast.getTextOfLatestToast());

        // The all-red picture holds no code, so decoding fails and a failure toast is shown.
        scanOnMePage(main, picture("blank.png", 200));
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageNotificationSettings() throws Exception {
        Store.User friend = server.store.createUser(freshPhone(), "secret1");
        String phone = freshPhone();
        MainXActivity main = openMe(phone);
        String me = server.store.userByPhone(phone).id;
        // The model is where the switches' settings are kept and read back.
        DemoModel model = DemoHelper.getInstance().getModel();
        ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));

        main.findViewById(R.id.line_xsetting_msg).performClick();
        MsgXActivity settings = follow(MsgXActivity.class, 5000);
        // The third switch controls vibration, and the model records it at once.
        settings.findViewById(R.id.rl_switch_three).performClick();
        assertFalse("vibration off is kept", model.getSettingMsgVibrate());
        settings.finish();
        backTo(main);
        // Clears any vibration recorded earlier.
        ShadowVibrator.reset();
        // Moves the looper clock past the one-second gap, as the sleep below does for the wall
        // clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(1100); // the notifier rings at most once a second, by the wall clock
        // The app's own listeners have had the message before this check runs.
        assertTrue(textArrives(friend, me, "one"));
        assertFalse("no vibration", vibrator.isVibrating());

        main.findViewById(R.id.line_xsetting_msg).performClick();
        settings = follow(MsgXActivity.class, 5000);
        // Reopened, the screen shows the switch off, read from the model.
        assertFalse(((EaseSwitchButton) settings.findViewById(R.id.switch_three)).isSwitchOpen());
        settings.findViewById(R.id.rl_switch_three).performClick();
        settings.finish();
        backTo(main);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(1100);
        assertTrue(textArrives(friend, me, "two"));
        // No reset before this message: the previous check left nothing vibrating, so a vibration
        // now comes from this message.
        assertTrue("vibration back on", vibrator.isVibrating());

        main.findViewById(R.id.line_xsetting_msg).performClick();
        settings = follow(MsgXActivity.class, 5000);
        // The first switch turns notifications off and hides the rows for the second and third
        // switches.
        settings.findViewById(R.id.rl_switch_one).performClick();
        assertFalse(model.getSettingMsgNotification());
        assertEquals(View.GONE, settings.findViewById(R.id.rl_switch_two).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.rl_switch_three).getVisibility());
        settings.finish();
        backTo(main);
        // Clears the vibration left by the second message, so this check sees only the third.
        ShadowVibrator.reset();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(1100);
        assertTrue(textArrives(friend, me, "three"));
        assertFalse("notifications off: no vibration", vibrator.isVibrating());

        // offline push: the nickname push notifications show
        main.findViewById(R.id.line_xsetting_msg).performClick();
        settings = follow(MsgXActivity.class, 5000);
        // Notifications are turned back on before the fourth row opens the push settings screen.
        settings.findViewById(R.id.rl_switch_one).performClick();
        settings.findViewById(R.id.rl_switch_four).performClick();
        OfflinePushSettingsActivity push = follow(OfflinePushSettingsActivity.class, 5000);
        ((EditText) push.findViewById(R.id.edit_push_nick)).setText("pushed name");
        push.findViewById(R.id.right_layout).performClick();
        assertTrue(toastSays("设置成功"));
        // The push nickname is held by the server's chat store for this user.
        assertEquals("pushed name", ChatStore.of(server.store).pushNick(me));
    }

    @Test
    public void aboutUs() throws Exception {
        MainXActivity main = openMe(freshPhone());
        // The row sits in the "me" page's list of extra rows and is found by its label.
        clickRow(main.findViewById(R.id.line_mine_add_view), "关于我们");
        AboutActivity about = follow(AboutActivity.class, 5000);
        about.findViewById(R.id.line_about_content).performClick();
        AboutContentActivity content = follow(AboutContentActivity.class, 5000);
        // The content screen shows its title as visible text, and its web view loads a fixed page
        // address.
        assertTrue(visibleTexts(content.getWindow().getDecorView()).contains("关于畅撩"));
        WebView web = content.findViewById(R.id.web_adout);
        assertEquals("https://www.chat-app.example/mobile", shadowOf(web).getLastLoadedUrl());
    }
}
