/*
 * Checks for an update APK in the external cache directory, downloads it over Wi-Fi when no usable
 * copy is there, and offers to install it. As an AsyncTask, doInBackground runs on a worker
 * thread: it keeps a cached file only if hasSameSignerAsApp accepts it, and otherwise deletes it
 * and calls DownloadApkOverWifi. Both paths set localApkExists, which onPostExecute reads on the
 * UI thread to decide whether to show dialogInstallApp. setContext and setActivity must be called
 * before execute, because doInBackground dereferences context at once and the dialog is built on
 * activity. The install button runs the signer check again before it starts the package installer.
 */
package com.ralvivo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ralvivo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The String params are ignored and the Void result only marks completion, so the outcome reaches
 * onPostExecute through localApkExists.
 */
public class AppAutoUpdate extends AsyncTask<String, Void, Void> {

    private Activity activity;

    /**
     * Written on the worker thread and read in onPostExecute. It stays false when there is no
     * Wi-Fi, the download fails or the signer check rejects the file, and in those cases no dialog
     * appears.
     */
    private boolean localApkExists;
    private Context context;
    /**
     * Also reassigned by DeleteDownloadedApk, which rebuilds the same path.
     */
    private File outputFile;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity act) {
        activity = act;
    }

    @Override
    protected Void doInBackground(String... params) {

        // CHECK IF DOWNLOADED FILE EXISTS //
        String externalStorageDirectory = context.getExternalCacheDir().getAbsolutePath();
        File file = new File(externalStorageDirectory);
        // Creates the cache directory if it is missing, so that the FileOutputStream in the
        // download can create the file. If the directory already exists, mkdirs just returns
        // false.
        file.mkdirs();
        outputFile = new File(file, AE.apkFileName);
        // A leftover file is reused only when it is an archive of this same package with the same
        // signatures. Otherwise it is removed, so the download writes a fresh file.
        if (outputFile.exists() && hasSameSignerAsApp(outputFile)) {
            localApkExists = true;
        } else {
            if (outputFile.exists()) {
                outputFile.delete();
            }
            // Runs synchronously on this worker thread, so localApkExists is final by the time
            // onPostExecute runs.
            DownloadApkOverWifi();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (localApkExists) {
            dialogInstallApp();
        }
    }

    private void DownloadApkOverWifi() {

        // Download the New APK over WIFI NETWORK //-------------------------------------------------
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // The download only happens when the active network is Wi-Fi. On any other network, or
        // with no network, nothing is written and localApkExists keeps its value.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            try {
                URL url = new URL("https://app-maker.example/download/" + AE.apkFileName);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                // try-with-resources closes both streams even if a read throws. Bytes are copied
                // 1024 at a time until read returns -1.
                try (FileOutputStream fos = new FileOutputStream(outputFile);
                     InputStream is = c.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                }

                // The downloaded file must pass the same signer check as a cached one. A rejected
                // file is deleted, so the next run downloads it again.
                localApkExists = hasSameSignerAsApp(outputFile);
                if (!localApkExists) {
                    outputFile.delete();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rebuilds the path the same way doInBackground does, so it works on a task that never ran.
     * Any error, such as a null external cache directory, is swallowed.
     */
    public void DeleteDownloadedApk() {
        // DELETE DOWNLOADED APK //
        try {
            String externalStorageDirectory = context.getExternalCacheDir().getAbsolutePath();
            File file = new File(externalStorageDirectory);
            file.mkdirs();
            outputFile = new File(file, AE.apkFileName);
            if (outputFile.exists()) {
                outputFile.delete();
            }
        } catch (Exception ignored) {
        }
    }

    private void dialogInstallApp() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(context.getResources().getString(R.string.txt_update_available));
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.txt_update_downloaded));
            alertDialogBuilder.setIcon(R.drawable.ic_app_logo);

            // On API 26 and later, the app must be allowed to install unknown apps. Without that
            // permission, the user is sent to the settings screen for AE.appID and must tap Update
            // again later, because nothing here resumes the install.
            alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.txt_update), (dialog, which) -> {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
                        if (!canInstall) {
                            Uri packageUri = Uri.parse("package:" + AE.appID);
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            InstallApp();
                        }
                    } else {
                        InstallApp();
                    }
                } catch (Exception ignored) {
                }
            });

            alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.txt_general_no), (dialog, which) -> {
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }


    /**
     * Repeats the signer check right before installing, because the file may have changed since
     * the dialog appeared. A file that fails is deleted and no installer opens.
     */
    private void InstallApp() {
        // INSTALL APP
        try {
            File pathToAPK = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + AE.apkFileName);
            if (!hasSameSignerAsApp(pathToAPK)) {
                pathToAPK.delete();
                return;
            }
            Intent app_install;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(context, "com.ralvivo.provider", pathToAPK);
                app_install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                app_install.setData(apkUri);
                app_install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);    //  VERY IMPORTANT
            } else {
                Uri apkUri = Uri.fromFile(pathToAPK);
                app_install = new Intent(Intent.ACTION_VIEW);
                app_install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                app_install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    //  VERY IMPORTANT
            }
            context.startActivity(app_install);

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when all of these hold: the archive parses, it names this app's package,
     * and its signatures equal the installed app's signatures. Both sides go into a HashSet, so
     * order and duplicates don't matter. Any exception, including a missing file, yields false.
     */
    @SuppressWarnings("deprecation")
    private boolean hasSameSignerAsApp(File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }
}
