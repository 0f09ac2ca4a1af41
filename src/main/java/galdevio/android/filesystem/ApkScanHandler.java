/*
 * Receives each file path a scan reports, one call per path.
 */
package galdevio.android.filesystem;

/**
 * 扫描快速的apk文件接口类，这个接口类由native回调
 */
public interface ApkScanHandler {

    void onUpdateProgress(String filepath);
}
