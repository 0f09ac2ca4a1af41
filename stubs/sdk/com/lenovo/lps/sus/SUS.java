// Stand-in for the update SDK (com.lenovo.lps.sus), which is not served: the members the app calls.
// A query compares the installed version code with the latest-version entry: a properties file
// (package, versionCode, versionName, url, size, description) named by the system property
// optimizer.sus.latest. A download copies the url into the download path; an install hands the file
// to the system installer. The listener hears each answer on the main thread.
package com.lenovo.lps.sus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONObject;

import unnamed.PackageInstallListener;

/**
 * Static state ties the calls together: the query records the package that installApp later waits
 * for, setDownloadPath gives downloadApp its folder and free bytes, and answer posts every event
 * to the main looper, reading listener only when the post runs.
 */
public final class SUS {

    private static SUSListener listener;
    private static String downloadDir;
    private static long freeBytes;
    private static String updatedPackage;
    private static volatile boolean started = false;

    /**
     * Empty in this stub; the flag changes nothing.
     */
    public static void setCustomDefNotificationActivityFlag(boolean flag) {
    }

    /**
     * Also empty in this stub.
     */
    public static void setSDKPromptDisableFlag(boolean flag) {
    }

    public static void setSUSListener(SUSListener susListener) {
        listener = susListener;
    }

    /** true while a download runs. */
    public static boolean isVersionUpdateStarted() {
        return started;
    }

    /** Where downloads go and the bytes free there; this stand-in does not use the third value. */
    public static void setDownloadPath(String dir, long availableBytes, int unused) {
        downloadDir = dir;
        freeBytes = availableBytes;
    }

    public static void AsyncQueryLatestVersionByPackageName(Context context, final String packageName,
            final int versionCode, final String channelKey) {
        if (!online(context)) {
            answer(EventType.SUS_FAIL_NETWORKUNAVAILABLE, null);
            return;
        }
        String answer;
        try {
            Properties latest = new Properties();
            InputStream in = new FileInputStream(System.getProperty("optimizer.sus.latest", ""));
            try {
                latest.load(in);
            } finally {
                in.close();
            }
            JSONObject json = new JSONObject();
            if (!packageName.equals(latest.getProperty("package"))) {
                json.put("RES", "NOTFOUND");
            } else if (versionCode >= Integer.parseInt(latest.getProperty("versionCode"))) {
                json.put("RES", "LATESTVERSION");
            } else {
                String url = latest.getProperty("url");
                json.put("RES", "SUCCESS").put("ChannelKey", String.valueOf(channelKey))
                        .put("VerCode", latest.getProperty("versionCode"))
                        .put("VerName", encode(latest.getProperty("versionName")))
                        .put("DownloadURL", encode(url)).put("Size", encode(latest.getProperty("size")))
                        .put("UpdateDesc", encode(latest.getProperty("description")))
                        .put("FileName", encode(url.substring(url.lastIndexOf('/') + 1)));
                updatedPackage = packageName;
            }
            answer = json.toString();
        } catch (Exception e) {
            // A missing file, a missing key or a versionCode that is not a number all end up here.
            answer = "{\"RES\":\"EXCEPTION\"}";
        }
        answer(EventType.SUS_QUERY_RESP, answer);
    }

    /** Copies url to apkName in the download path on a worker thread. */
    public static void downloadApp(Context context, final String url, final String apkName, long size) {
        if (started) {
            answer(EventType.SUS_WARNING_PENDING, null);
        } else if (!online(context)) {
            answer(EventType.SUS_FAIL_NETWORKUNAVAILABLE, null);
        } else if (size > freeBytes) {
            answer(EventType.SUS_FAIL_INSUFFICIENTSTORAGESPACE, null);
        } else {
            started = true;
            answer(EventType.SUS_DOWNLOADSTART, null);
            new Thread("SUS download") {
                public void run() {
                    File file = new File(downloadDir, apkName);
                    try {
                        InputStream in = new URL(url).openStream();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) != -1;)
                                out.write(buffer, 0, n);
                        } finally {
                            in.close();
                            out.close();
                        }
                        started = false;
                        answer(EventType.SUS_DOWNLOADCOMPLETE, file.getPath());
                    } catch (IOException e) {
                        started = false;
                        answer(EventType.SUS_FAIL_DOWNLOAD_EXCEPTION, e.getMessage());
                    }
                }
            }.start();
        }
    }

    /**
     * Hands the file to the system installer; the observer hears INSTALL_SUCCEEDED (1) when the
     * system reports the queried package added or replaced.
     */
    public static void installApp(Context context, String apkPath,
            final PackageInstallListener.PackageInstallCallback observer) {
        final String packageName = updatedPackage;
        Context app = context.getApplicationContext();
        IntentFilter installed = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        installed.addAction(Intent.ACTION_PACKAGE_REPLACED);
        installed.addDataScheme("package");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only the package that the last query offered an update for is awaited;
                // broadcasts for other packages leave the receiver registered.
                if (!intent.getData().getSchemeSpecificPart().equals(packageName))
                    return;
                context.unregisterReceiver(this);
                try {
                    observer.onPackageInstalled(packageName, PackageManager.INSTALL_SUCCEEDED);
                } catch (RemoteException e) {
                }
            }
        }, installed);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(install);
    }

    /** Drops the listener; a running download still ends. */
    public static void finish() {
        listener = null;
    }

    private static boolean online(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static void answer(final EventType type, final String param) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                SUSListener current = listener;
                if (current != null)
                    current.onUpdateNotification(type, param);
            }
        });
    }
}
