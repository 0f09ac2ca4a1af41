/*
 * Sets up the application process at startup: it points the database paths at the directory the
 * platform assigns to this app's databases, runs device initialization for one specific
 * distribution channel, and on a first run seeds the version configuration from a bundled
 * properties resource and copies a bundled database file into place. A first run is one with no
 * stored version configuration. It then configures the SUS update SDK and starts uploading crash
 * logs, and onLowMemory shuts SUS down. The static database paths hold defaults only until
 * onCreate replaces them.
 */
package com.lenovo.optimizer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lenovo.lps.sus.SUS;
import com.lenovo.optimizer.update.VersionConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import galdevio.app.GaldevioApplication;

import unnamed.CrashLogUploader;
import unnamed.DeviceSupport;

/**
 * 应用程序类
 */
public class OptimizerApplication extends GaldevioApplication {
    
    private static String databaseDirectory = "/data/data/com.lenovo.optimizer/databases";    // 数据库目录
    private static String databasePath      = databaseDirectory + "/galdevio.opti.db";         // 数据库文件路径
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the built-in default with the parent directory of the path the platform reports
        // for this database name, then rebuilds the full path from it, so the copy below lands
        // where the database would normally be opened.
        databaseDirectory = getDatabasePath("galdevio.opti.db").getParent();
        databasePath = databaseDirectory + "/galdevio.opti.db";
        
        // 特定渠道下做设备初始化
        boolean initDevice = getChannel().equals("YH10001");
        // Only the channel value read from the application's meta-data decides this; with no
        // channel configured getChannel returns an empty string and initialization is skipped.
        if (initDevice) {
            DeviceSupport.initialize();
        }
        
        // 尚无版本配置时，写入内置版本信息并复制内置数据库
        Context context = this.getAndroidContext();
        String remanetFiles_lastin = VersionConfig.getValue("RemanetFiles_lastin", context);
        String remanetFiles_expired = VersionConfig.getValue("RemanetFiles_expired", context);       
        // Both stored values being empty is taken as a first run; once either has been written,
        // this whole block, including the database copy, is skipped on later starts.
        if ((remanetFiles_lastin.equals("")) && remanetFiles_expired.equals("")) {
            try {
                Properties properties = new Properties();
                properties.load(context.getResources().openRawResource(R.raw.url));
                String lastinversion = properties.getProperty("lastinversion");
                String expiredversion = properties.getProperty("expireversion");
                VersionConfig.putValue("RemanetFiles_lastin", lastinversion, context);
                VersionConfig.putValue("RemanetFiles_expired", expiredversion, context);     
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The database copy runs even when reading the properties above failed, since that
            // failure is only printed.
            InputStream in = OptimizerApplication.this.getAndroidContext().getResources().openRawResource(R.raw.data_1);
            try {
                File file = new File(databaseDirectory);
                if (!file.exists()) {
                    file.mkdirs();
                }
                
                // The second argument false truncates any existing file, so the bundled database
                // replaces whatever is already at that path.
                FileOutputStream out = new FileOutputStream(databasePath, false);
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                out.write(buffer);
                out.close();
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // 升级功能默认配置
        SUS.setCustomDefNotificationActivityFlag(true);
        SUS.setSDKPromptDisableFlag(true);
        
        // 上传崩溃日志
        CrashLogUploader.getInstance().sendLogs(this, "/crash");
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Application#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        
        // Stops the update SDK when the system reports low memory.
        SUS.finish();
    }
    
    /**
     * 获取渠道
     * @return 渠道号，未配置时为空字符串
     */
    private String getChannel() {
        String channel = "";
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The channel comes from the application's meta-data entry for the channel key; if that
        // entry is missing, the empty default is returned.
        final String tmpChannel = appInfo.metaData.getString("lenovo:channel");
        if (tmpChannel != null) {
            channel = tmpChannel;
        }
        return channel;
    }
}
