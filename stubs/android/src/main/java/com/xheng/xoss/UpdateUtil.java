// Stand-in for com.xheng.xoss.UpdateUtil (private xheng library): offers a new app version and
// downloads its APK with the system DownloadManager.
// It reads the server's version answer {"code":200,"data":{"android_code":int,
// "android_name":"1.2.0","android_url":"http://.../app.apk","android_content":"what is new"}}.
// When the APK of that version was downloaded before, it is not fetched again: the
// "EXTRA_DOWNLOAD_APK" broadcast (with DownloadManager.EXTRA_DOWNLOAD_ID) hands it to the
// UpdateBroadcastReceiver at once; otherwise the receiver hears DownloadManager's
// ACTION_DOWNLOAD_COMPLETE.
package com.xheng.xoss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

public class UpdateUtil {

    static final String ACTION_DOWNLOAD_APK = "EXTRA_DOWNLOAD_APK";
    static final String PREFS = "xoss_update";
    static final String KEY_ID = "download_id";
    static final String KEY_VERSION = "download_version";

    /**
     * Shows the new version's notes and, on "立即更新", downloads the APK. With force the dialog
     * cannot be dismissed without updating.
     */
    public static void checkVersionApk(final Activity activity, String versionJson, final boolean force) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(versionJson)) return;
        final int versionCode;
        final String versionName;
        final String apkUrl;
        String notes;
        try {
            JSONObject data = new JSONObject(versionJson).getJSONObject("data");
            versionCode = data.getInt("android_code");
            versionName = data.optString("android_name", String.valueOf(versionCode));
            apkUrl = data.getString("android_url");
            notes = data.optString("android_content", "");
        } catch (Exception e) {
            Toast.makeText(activity, "版本信息有误", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage(TextUtils.isEmpty(notes) ? "是否下载并安装新版本?" : notes)
                .setCancelable(!force)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(activity, apkUrl, versionCode, versionName);
                    }
                });
        if (!force) builder.setNegativeButton("以后再说", null);
        builder.show();
    }

    private static void download(Context context, String apkUrl, int versionCode, String versionName) {
        Context app = context.getApplicationContext();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long oldId = sp.getLong(KEY_ID, -1);
        if (oldId != -1 && sp.getInt(KEY_VERSION, -1) == versionCode
                && status(dm, oldId) == DownloadManager.STATUS_SUCCESSFUL) {
            Intent ready = new Intent(ACTION_DOWNLOAD_APK);
            ready.setPackage(app.getPackageName());
            ready.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, oldId);
            app.sendBroadcast(ready);
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle(app.getApplicationInfo().loadLabel(app.getPackageManager()) + " " + versionName);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS,
                "update_" + versionCode + ".apk");
        long id = dm.enqueue(request);
        sp.edit().putLong(KEY_ID, id).putInt(KEY_VERSION, versionCode).apply();
        Toast.makeText(app, "正在后台下载新版本", Toast.LENGTH_SHORT).show();
    }

    /** DownloadManager status of the download, or -1 when it is not known. */
    static int status(DownloadManager dm, long id) {
        Cursor c = null;
        try {
            c = dm.query(new DownloadManager.Query().setFilterById(id));
            if (c != null && c.moveToFirst()) {
                return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) c.close();
        }
        return -1;
    }
}
