/*
 * Decides from a server verdict whether to offer an update and, if so, shows a dialog whose
 * confirm button queues the APK URL with the system DownloadManager.
 */
package cn.pelvetix.utils;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

/**
 * 版本更新提示
 */
public class AppUpdate {
    private Context context;

    private AppUpdate(Context context) {
        this.context = context;
    }

    public static AppUpdate getInstance(Context context) {
        return new AppUpdate(context);
    }

    /**
     * 有新版本时弹出更新对话框并返回true,否则返回false
     */
    public boolean checkUpdate(int needUpdate, String versionName, long appSize, String content, final String url) {
        // Only the value 1 means an update is available; any other value shows nothing.
        if (needUpdate != 1) {
            return false;
        }
        // The size in bytes becomes MiB with one decimal: 5242880 bytes gives 5.0M.
        String message = "最新版本:" + versionName + "\n大小:" + String.format("%.1fM", appSize / 1024f / 1024f) + "\n" + content;
        // The negative button only dismisses the dialog, with no download.
        new AlertDialog.Builder(context).setTitle("发现新版本").setMessage(message)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        manager.enqueue(new DownloadManager.Request(Uri.parse(url)));
                    }
                })
                .setNegativeButton("以后再说", null).show();
        return true;
    }
}
