/*
 * Drives an in-app update: it shows a blocking prompt, downloads the package into the app's
 * private files folder, checks the file and hands it to the system installer. State lives in the
 * single static instance: DoUpateApp stores platform, version, url and desc there before posting
 * the prompt, and the later steps read them back. Dialogs and the install run on the main thread
 * through a Handler on the main looper. The download runs on its own thread and reports back
 * through onDownloadFinish or onDownloadFail. Declining at either prompt ends the process, so the
 * app does not continue on the old version.
 */
package com.obvenor.xia_android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateAppSdk {
    private String platform;
    private String version;
    private String url;
    private String desc;
    /**
     * Created on the first download and reused afterwards, including across retries from
     * onDownloadFail; UpdateTool updates it from the download thread.
     */
    private ProgressDialog progressDialog = null;

    private static final String UPDATE_SAVENAME = "xia_updatepkg";

    /**
     * Eagerly built singleton that every step writes to or reads from, so a second DoUpateApp call
     * overwrites the values of one still in progress.
     */
    public static UpdateAppSdk instance = new UpdateAppSdk();

    private static void PostToMainThread(Runnable r) {
        // A Handler on the main looper lets background threads, such as the download thread, run
        // dialog and install work on the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void DoUpateApp(String platformIn, String versionIn, String urlIn, String descIn) {
        // The fields are set before posting, so the Runnable, which reads them back through
        // instance, sees this call's values.
        instance.platform = platformIn;
        instance.version = versionIn;
        instance.url = urlIn;
        instance.desc = descIn;

        PostToMainThread(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                StringBuffer sb = new StringBuffer();
                sb.append("发现新版本:");
                sb.append(UpdateAppSdk.instance.version);
                if (UpdateAppSdk.instance.desc != null && !UpdateAppSdk.instance.desc.isEmpty()) {
                    sb.append("\n更新内容：");
                    sb.append(UpdateAppSdk.instance.desc);
                }

                AlertDialog msgDlg = new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("软件更新")
                        .setMessage(sb.toString()).setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UpdateAppSdk.instance.doStartDownload();
                            }
                        }).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                System.exit(0);
                            }
                        }).create();
                // Both cancel paths are off, so the only ways out are the two buttons: update, or
                // exit the process.
                msgDlg.setCancelable(false);
                msgDlg.setCanceledOnTouchOutside(false);
                msgDlg.show();

            }

        });
    }

    private UpdateAppSdk() {

    }

    /**
     * Both parameters are ignored and the folder depends only on instance.platform; for example,
     * platform "p" gives <files dir>/xia_updatepkg_p.
     */
    private String GetDir(String platform, String version) {
        // The app's own folder: no other app can replace the package between its check and its install.
        return UnityPlayer.currentActivity.getFilesDir().getPath() + "/" + UPDATE_SAVENAME + "_"
                + instance.platform;
    }

    private String GetFile(String platform, String version) {
        // For platform "p" and version "1.2" this is <files dir>/xia_updatepkg_p/1.2.pkg.
        return GetDir(platform, version) + "/" + GetFileName(platform, version);
    }

    private String GetFileName(String platform, String version) {
        return version + ".pkg";
    }

    private void doStartDownload() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(UnityPlayer.currentActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("下载");
            progressDialog.setMessage("下载更新文件...");
            progressDialog.setProgress(100);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
        // Clearing other versions first leaves only this version's file, which doDownFile resumes
        // if a partial copy is already there.
        this.doRemoveOtherFiles(this.platform, this.version, this.url);
        this.doDownFile(this.platform, this.version, this.url);
    }

    private void onDownloadFail(final String platform, final String version, final String url) {
        PostToMainThread(new Runnable() {
            public void run() {
                StringBuffer sb = new StringBuffer();
                sb.append("下载失败!");

                AlertDialog msgDlg = new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("软件更新")
                        .setMessage(sb.toString()).setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries by calling doDownFile directly and skips
                                // doStartDownload, so the progress dialog still on screen is
                                // reused and other files are not cleared again. The partly written
                                // file was kept, so the retry resumes from its length.
                                UpdateAppSdk.this.doDownFile(platform, version, url);
                            }
                        }).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                System.exit(0);
                            }
                        }).create();
                msgDlg.setCanceledOnTouchOutside(false);
                msgDlg.setCancelable(false);
                msgDlg.show();
            }
        });

    }

    void doDownFile(final String platform, final String version, final String url) {
        String path = GetDir(platform, version);
        final String file = GetFile(platform, version);
        File dir = new File(path);
        // getFilesDir() creates the parent folder, so a single mkdir level is enough here.
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The installer reads the package from here, and may not write it.
        dir.setExecutable(true, false);

        new Thread() {
            public void run() {

                // Blocking network call that returns 1 when the file is judged complete and 0
                // otherwise.
                int result = UpdateTool.downloadFile(url, file, progressDialog);
                // A complete file is installed only if its package name and signatures match the
                // running app.
                if (1 == result && isSignedLikeThisApp(file)) {
                    onDownloadFinish(file);
                } else {
                    // A complete but mismatched file is deleted so the next attempt starts from
                    // zero instead of resuming onto it. An incomplete file is kept so a retry can
                    // continue with a Range request.
                    if (1 == result) {
                        new File(file).delete();
                    }
                    onDownloadFail(platform, version, url);
                }
            }
        }.start();
    }

    /**
     * The downloaded archive must declare the running app's package name and carry exactly the
     * same set of signatures as the installed app. The sets are compared as HashSets, so order
     * doesn't matter. An unparsable archive, one without signatures, one for another package, or a
     * missing installed record all give false.
     */
    private static boolean isSignedLikeThisApp(String filePath) {
        try {
            Context context = UnityPlayer.currentActivity;
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    void doRemoveOtherFiles(String platform, String version, String url) {
        String dir = GetDir(platform, version);
        String myfile = GetFileName(platform, version);
        File dirFile = new File(dir);
        if (dirFile.exists()) {
            File[] subFiles = dirFile.listFiles();
            // Every entry except this version's file is deleted; with version "1.2", a leftover
            // 1.1.pkg is removed while 1.2.pkg stays for resuming.
            for (File subfile : subFiles) {
                String subName = subfile.getName();
                if (!subName.equals(myfile)) {
                    subfile.delete();
                }
            }
        }
    }

    void onDownloadFinish(final String file) {
        PostToMainThread(new Runnable() {
            public void run() {
                // Runs on the main thread because the dialog and startActivity belong there.
                progressDialog.cancel();
                // The file sits in app-private storage, so it is made readable by everyone here;
                // the installer is a different app and opens it through a file URI.
                new File(file).setReadable(true, false);
                UpdateTool.install(file);
            }
        });

    }

}
