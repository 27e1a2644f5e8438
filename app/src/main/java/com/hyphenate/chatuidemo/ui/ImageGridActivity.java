/*
 * Lists the device's videos in a grid and returns the tapped one to the caller. The storage read
 * permission is checked first; only once it is granted does load() query MediaStore on a worker
 * thread, build a fresh list, and swap it into the adapter's list on the UI thread. A tap checks
 * the file size before returning the path and the duration in whole seconds. When the permission
 * is denied or no playable file is found, the empty label shows instead of the grid.
 */
package com.hyphenate.chatuidemo.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talnoria.jpzclim.R;
import com.talnoria.jpzclim.utils.ThreadTool;
import com.talnoria.jpzclim.view.TitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks a video of the device (MediaStore), newest first. The pick is returned with RESULT_OK as
 * "path" (the file) and "dur" (its length in seconds). Videos over 10 MB cannot be sent.
 */
public class ImageGridActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_PERMISSION = 1;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; a video of exactly that size still passes, one byte
     * more is refused.
     */
    private static final long MAX_SIZE = 10 * 1024 * 1024;

    private GridView gridView;
    private TextView tv_empty;
    /**
     * Read by the adapter and the click listener on the UI thread, and replaced only on the UI
     * thread, so the grid never sees a half-filled list.
     */
    private final List<VideoEntity> videos = new ArrayList<>();
    private VideoAdapter adapter;

    /**
     * One MediaStore row: the file path, the duration in milliseconds and the size in bytes.
     */
    private static class VideoEntity {
        String path;
        int durationMs;
        long size;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("选择视频");
        titleBar.getLeftLayout().setOnClickListener(this);
        titleBar.setLeftImageResource(R.mipmap.ic_im_back);
        gridView = findViewById(R.id.grid_image);
        tv_empty = findViewById(R.id.tv_image_empty);
        adapter = new VideoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes this same list, so the tapped cell and the returned
                // video always match.
                VideoEntity video = videos.get(position);
                if (video.size > MAX_SIZE) {
                    showToast("视频文件不能大于10M");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("path", video.path);
                // Integer division drops the remainder: 65,900 ms is returned as 65.
                intent.putExtra("dur", video.durationMs / 1000);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // From API 33 the read access to videos is the separate READ_MEDIA_VIDEO permission, given
        // here as a string; older versions use READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_VIDEO"
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        // With the permission already granted the list loads at once; otherwise loading waits for
        // the answer in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            load();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                load();
            } else {
                showToast("授权失败,您需要去设置应用权限");
                // Nothing is loaded after a denial, so the empty label stands in for the grid.
                tv_empty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the videos off the main thread; files that no longer exist are left out.
     */
    private void load() {
        ThreadTool.I().executeSafe(new Runnable() {
            @Override
            public void run() {
                final List<VideoEntity> list = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // The projection order sets the column indexes read below (0 path, 1 duration,
                    // 2 size), and DATE_MODIFIED DESC puts the newest video first.
                    cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE},
                            null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            VideoEntity video = new VideoEntity();
                            video.path = cursor.getString(0);
                            video.durationMs = cursor.getInt(1);
                            video.size = cursor.getLong(2);
                            // MediaStore can still list files that were deleted; rows with no path
                            // or no file on disk are left out so a tap never returns a dead path.
                            if (video.path != null && new File(video.path).exists()) {
                                list.add(video);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failing query is only logged; whatever rows were read before it are still
                    // shown.
                    e.printStackTrace();
                } finally {
                    // Closed in finally so the cursor is released on success and on error alike.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Views and the adapter's list are touched only on the UI thread, so the finished
                // list is handed over here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videos.clear();
                        videos.addAll(list);
                        adapter.notifyDataSetChanged();
                        tv_empty.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_layout) {
            finish();
        }
    }

    private class VideoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are; only their image and duration text are set
            // again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(ImageGridActivity.this).inflate(R.layout.adapter_imagegrid_item, parent, false);
            }
            VideoEntity video = videos.get(position);
            ImageView iv = convertView.findViewById(R.id.iv_imagegrid);
            TextView dur = convertView.findViewById(R.id.tv_imagegrid_dur);
            Glide.with(ImageGridActivity.this).load(new File(video.path)).apply(new RequestOptions().centerCrop()).into(iv);
            // For example, 125,000 ms is 125 s and shows as "02:05"; minutes are not capped at 59,
            // so an hour-long video shows "60:00".
            int seconds = video.durationMs / 1000;
            dur.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            return convertView;
        }
    }

}
