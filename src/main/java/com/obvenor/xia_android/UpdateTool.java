/*
 * Static helpers for the update download: a resumable HTTP download that reports progress into a
 * ProgressDialog, and a launcher for the system package installer. downloadFile blocks the calling
 * thread and posts progress updates to the main thread, where the dialog lives. It returns 1 when
 * the file is judged complete and 0 for every other outcome, including network errors.
 */
package com.obvenor.xia_android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class UpdateTool {
    private static void PostToMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static int downloadFile(String url, String filePath, ProgressDialog dialog) {
        // 声明文件
        File file = new File(filePath);
        // Bytes already on disk set the resume offset; 1000 bytes gives the header "Range:
        // bytes=1000-", and a missing or empty file starts from 0.
        long filelength = 0;
        if (file.exists() && file.length() > 0) {
            filelength = file.length();
        }
        Header range = new BasicHeader("Range", "bytes=" + filelength + "-");

        // 使用httpget关联网络路径
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        httpget.setHeader(range);
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            // Returns 1 without checking the file's size or contents.
            if (status == 416) {
                // 已下载部分之后没有剩余内容
                return 1;
            } else if (status == 200) {
                // 服务器忽略了Range，发回整个文件：从头写入
                filelength = 0;
            } else if (status != 206) {
                return 0;
            }

            // 长度未知（-1，如分块传输）时照样下载
            long downlength = entity.getContentLength();
            // A zero-length body also counts as complete.
            if (downlength == 0) {
                return 1;
            }

            // Expected final size: 1000 bytes on disk plus a 206 body of 500 gives 1500. After a
            // 200 it is just the body length, and with an unknown length (-1) it is one less than
            // the start offset.
            long totallen = downlength + filelength;

            updateProgress(dialog, totallen, filelength);

            InputStream is = entity.getContent();
            if (is != null) {
                // 新建填充流
                RandomAccessFile outStream = new RandomAccessFile(file, "rw");
                // 填充流指针
                outStream.seek(filelength);
                // Truncating to the resume offset drops anything past it; after a 200 response the
                // offset is 0, so the old partial copy is cleared before the full file is written.
                outStream.setLength(filelength);
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                    filelength += len;
                    updateProgress(dialog, totallen, filelength);
                }
                outStream.close();// 关闭流
                is.close();// 关闭输入流
                File checkFile = new File(filePath);
                long realFileSize = (checkFile.exists() && checkFile.length() > 0) ? checkFile.length() : 0;
                // Completion is judged by the size on disk reaching the expected total, for
                // example at least 1500 bytes against 1500. With an unknown length the total is
                // below the start offset, so any written file passes.
                if (realFileSize >= totallen) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } catch (ClientProtocolException e1) {

        } catch (IOException e) {

        }
        return 0;
    }

    public static void install(String file_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(file_path)), "application/vnd.android.package-archive");
        UnityPlayer.currentActivity.startActivity(intent);
    }

    private static void updateProgress(final ProgressDialog progress, final long total, final long current) {
        // Whole megabytes by integer division: 5,767,168 bytes shows as 5, and anything under 1 MB
        // shows as 0.
        final int currentMB = (int) (current / 1024 / 1024);
        final int totalMB = (int) (total / 1024 / 1024);
        if (progress != null) {
            // Posted once per 1 KB chunk from the download thread, because dialog updates must
            // happen on the main thread.
            PostToMainThread(new Runnable() {
                public void run() {
                    progress.setMax(totalMB);
                    progress.setProgress(currentMB);
                    progress.setMessage(String.format("已下载 %d M %d M", currentMB, totalMB));
                }
            });

        }
    }

}
