/*
 * Uploads crash log files from a directory on external storage to a feedback server. sendLogs zips
 * each log file and pairs it with a shared placeholder logcat archive and with device and app
 * info. It then queues one FeedbackRequest per file on an HttpTaskManager, which sends them on its
 * own thread. Each request carries an UploadResultListener that deletes that request's zip once
 * the server replies with HTTP 200 and a JSON body whose isSuccess is true; otherwise the zip
 * stays on disk and is picked up again by the next sendLogs call.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashLogUploader {

    private static CrashLogUploader instance;
    private HttpTaskManager taskManager;
    private ServerInfo serverInfo;
    private File logcatFile;

    private CrashLogUploader() {
        this.taskManager = new HttpTaskManager();
        // The host comes from the system property optimizer.crash.host when it is set; ServerInfo
        // supplies the port, and feedback becomes the root of the request path.
        this.serverInfo = new ServerInfo(System.getProperty("optimizer.crash.host", "reports.example"),
                "feedback");
    }

    /**
     * Synchronized so that concurrent first calls create a single instance, and all callers share
     * one task queue.
     */
    public synchronized static CrashLogUploader getInstance() {
        if (instance == null) {
            instance = new CrashLogUploader();
        }
        return instance;
    }

    public final void sendLogs(Context context, String logDir) {
        // Any exception in this block ends processing silently; requests queued before it are
        // still sent by the task manager.
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Log.e("crashrecorder", "not found sdcard");
                return;
            }
            // logDir is appended to the storage path as it is, so it must begin with a separator:
            // /crash gives <storage>/crash.
            String logPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + logDir;
            File logDirFile = new File(logPath);
            if (!logDirFile.exists()) {
                Log.i("crashrecorder", "not found log dir ");
                return;
            }
            // 压缩文件 并添加任务到发送队列
            File[] logFiles = logDirFile.listFiles();
            for (File file : logFiles) {
            	// The placeholder archive and subdirectories are skipped, so the placeholder is
            	// never sent as a stack trace.
            	if(file.getName().equals("logcat.zip") || file.isDirectory()){
            		continue;
            	}
                File zipFile = null;
                // 若以zip 则不重复压缩，直接发送
                if (FileNameUtils.getExtension(file.getName()).contains("zip")) {
                    zipFile = file;
                } else {// 压缩文件
                    zipFile = new File(file.getParent(),
                            FileNameUtils.getBaseName(file.getName()) + ".zip");
                    // The original is deleted only when zipping succeeded, so a failed zip leaves
                    // the log file in place for a later call.
                    boolean successfullyZiped = ZipUtils.zipFile(file, zipFile);
                    if (successfullyZiped) {
                        file.delete();
                    }
                }
                // 生成一份占位的 logcat 压缩文件
                if (logcatFile == null || !logcatFile.exists()) {
                    logcatFile = new File(file.getParent(), "logcat.zip");
                    String text="没有log";
                    ZipUtils.zipText(text, logcatFile);
                }
                // 添加到发送队列
                String deviceInfo = DeviceInfoCollector.collectDeviceInfo(context);
                String appInfo = AppInfoUtils.getAppInfo(context, context.getPackageName());
                FeedbackRequest message = new FeedbackRequest(serverInfo);
                message.addAppInfo(appInfo);
                message.addDeviceInfo(deviceInfo);
                message.addStackTrace(zipFile);
                message.addLog(logcatFile);
                // Only the stack-trace zip is handed to the listener, so a successful upload
                // leaves the shared logcat placeholder in place.
                message.setResponseListener(new UploadResultListener(zipFile.getAbsolutePath()));
                taskManager.addTask(message);
            }
        } catch (Exception e) {

        }

    }

    private final class UploadResultListener implements ResponseListener {

        private String[] zipFileNames;

        public UploadResultListener(String... zipFileNames) {
            this.zipFileNames = zipFileNames;
        }

        @Override
        public final void onResponse(HttpResponse response) {
            // http 请求成功
            if (response.getStatusLine().getStatusCode() == 200) {

                // Runs on the task manager's worker thread. Success needs both status 200 and
                // isSuccess true in the body; a body such as {"isSuccess":false,"Info":"..."} is
                // only logged, and the zip is kept.
                try {
                    // 读内容
                    String retMsg = StreamUtils.readStream(response.getEntity().getContent());
                    Log.i("crashrecorder", "received response : " + retMsg);

                    JSONObject retObj = new JSONObject(retMsg);
                    boolean isSuccess = retObj.getBoolean("isSuccess");
                    if (isSuccess) {
                        Log.i("crashrecorder", "send success");
                        deleteZipFiles();
                    } else {
                        String info = retObj.getString("Info");
                        Log.i("crashrecorder", "send fail : " + info);
                    }
                } catch (IllegalStateException e) {
                    Log.i("crashrecorder", "send fail IllegalStateException", e);
                } catch (IOException e) {
                    Log.i("crashrecorder", "send fail IOException", e);
                } catch (JSONException e) {
                    Log.i("crashrecorder", "send fail JSONException", e);
                }
            }
            // http请求失败
            else {
                // The body is read only for the log line; if reading fails it stays null.
                String retMsg = null;
                try {
                    retMsg = StreamUtils.readStream(response.getEntity().getContent());
                } catch (IllegalStateException e) {
                } catch (IOException e) {
                }
                Log.i("crashrecorder", "send fail, response code = " + response.getStatusLine().getStatusCode()
                        + "\n body\n " + retMsg);
            }
        }

        /**
         * Files that no longer exist are skipped, so calling this twice for the same names does no
         * harm.
         */
        private void deleteZipFiles() {
            // 发送成功后删除压缩文件
            for (String zipFileName : zipFileNames) {
                File zipFile = new File(zipFileName);
                if (zipFile.exists()) {
                    zipFile.delete();
                    Log.i("crashrecorder", "delete " + zipFile.getName());
                }
            }
        }

        @Override
        public final void onError(Exception e) {
            Log.e("crashrecorder", "send fail. httpclient exception " + e.getMessage(), e);
        }

    }
}
