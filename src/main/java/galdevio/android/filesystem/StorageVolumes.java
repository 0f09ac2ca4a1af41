/*
 * Reports the path, mount state and space of three volumes: primary external storage, the data
 * partition, and a removable card found by reading the mount table. StorageType works out each
 * volume's folder and mounted flag once, when the enum is initialised, so later mounts or removals
 * are not seen. Callers get a StorageVolumes from one of the three static factories and call
 * getStats. getStats wraps the type's StatFs in StorageStats, and an unmounted or unreadable
 * volume yields stats that are all zero.
 */
package galdevio.android.filesystem;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import unnamed.EventLogger;

/**
 * 该类用于获取设备外部存储信息
 *
 */
public final class StorageVolumes {

    private StorageType storage;

    /**
     * 存储设备路径信号
     *
     */
    public static enum StorageType {

        /**
         * Mounted only when the state is exactly MEDIA_MOUNTED. Read-only media,
         * MEDIA_MOUNTED_READ_ONLY, counts as unmounted.
         */
        EXTERNAL_STORAGE( Environment.getExternalStorageDirectory(),
                           Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED )),

        /**
         * The data partition is always marked mounted.
         */
        DATA_STORAGE(     Environment.getDataDirectory(),
                          true),

        /**
         * findExternalSdcard runs twice here, once for the folder and once for the flag. With no
         * card found, dir is null and mounted is false.
         */
        EXTERNAL_MOVEABLE_STORAGE( findExternalSdcard(),
                                   ( findExternalSdcard() != null) );

        StorageType(File path, boolean mounted) {
            this.dir     = path;
            this.mounted = mounted;
        }

        public final boolean isMounted() {
            return this.mounted;
        }

        public final File getDir() {
            return this.dir;
        }

        /**
         * Returns null when the volume is not mounted, even if dir is set.
         */
        public final String getPath() {
            return this.mounted ? this.dir.getAbsolutePath() : null;
        }

        public final StatFs getStats() {
            StatFs stat_fs = null;

            try {
                // An unmounted volume may have no folder (no removable card), so it gets no StatFs.
                if (this.mounted)
                    stat_fs = new StatFs(this.dir.getAbsolutePath());
            } catch (IllegalArgumentException ex) {
                // stat_fs is still null here, because the StatFs constructor threw before the
                // assignment.
                return stat_fs;
            }

            return (this.mounted ? stat_fs : null);
        }

        private File dir;
        private boolean mounted = false;
    }

    public static final class StorageStats {

		private final long total;
        private final long used;
        private final long free;
        private final long available;

        StorageStats(StatFs stats) {
            // The cast widens to long before the multiply, so large volumes don't overflow int.
            // For example, 4096-byte blocks times 3,000,000 blocks gives 12,288,000,000 bytes,
            // well beyond the int range. A null stats gives 0 for every field.
            this.total = (stats == null) ? 0 : (long) stats.getBlockSize() * stats.getBlockCount();
            this.free  = (stats == null) ? 0 : (long) stats.getBlockSize() * stats.getFreeBlocks();
            // free includes blocks reserved for root, so those reserved blocks are not counted in
            // used.
            this.used  = this.total - this.free;
            // The free bytes an app may write, without the blocks reserved for root.
            this.available = (stats == null) ? 0 : (long) stats.getBlockSize() * stats.getAvailableBlocks();
        }

        public final long getAvailableBytes() {
            return this.available;
        }

        public final String getAvailableText(Context context) {
            return Formatter.formatFileSize( context, available );
        }

        public final long getTotal() {
            return this.total;
        }

        public final long getTotalBytes() {
            return this.total;
        }

        public final long getFreeBytes() {
            return this.free;
        }

        /** The volume's size, as the software analysis shows the phone storage. */
        public final String getSizeText(Context context) {
            return formatTotal(context);
        }

        public final long getUsed() {
            return this.used;
        }

        public final long getFree() {
            return this.free;
        }

        public final String formatTotal(Context context) {
            return Formatter.formatFileSize( context, total );
        }

        public final String formatUsed(Context context) {
            return Formatter.formatFileSize( context, used );
        }

        public final String formatFree(Context context) {
            return Formatter.formatFileSize( context, free );
        }

        public final String formatFreeSize(Context context) {
            return formatFree(context);
        }

        /** The free size, as the move pages show it. */
        public final String getDiskSize(Context context) {
            // Same result as formatFree and formatFreeSize, not the total size.
            return formatFree(context);
        }
    };

    private StorageVolumes(StorageType type) {
        this.storage   = type;

        // Runs on every construction, so each factory call starts EventLogger again.
        EventLogger.start();
    }

    public final boolean isAvailable() {
        return this.storage.isMounted();
    }

    public final StorageStats getStats() {
        return new StorageStats(this.storage.getStats());
    }

    public final String getPath() {
        return this.storage.getPath();
    }

    /**
     * Each factory returns a new wrapper over a shared enum constant, so all wrappers of one kind
     * see the same fixed path and mounted flag.
     */
    public static StorageVolumes getExternalStorage() {
        return new StorageVolumes(StorageType.EXTERNAL_STORAGE);
    }

    public static StorageVolumes getMoveableStorage() {
        return new StorageVolumes( StorageType.EXTERNAL_MOVEABLE_STORAGE );
    }

    public static StorageVolumes getDataStorage() {
        return new StorageVolumes(StorageType.DATA_STORAGE);
    }

    /**
     * Reads /proc/mounts (the file the system property optimizer.mounts names, when set), whose
     * lines are space-separated "device mountpoint fstype options ...".
     * Only /dev lines count, minus asec, mmcblk and loop devices and the primary, system, data and
     * known system mount points. Returns null if no candidate remains or on any exception.
     */
    private static File findExternalSdcard() {

        BufferedReader bufferreader = null;
        File external_sd = null;

        try {
            bufferreader = new BufferedReader(
                                new InputStreamReader(
                                        new FileInputStream(new File(System.getProperty("optimizer.mounts", "/proc/mounts")))));

            String buffer = "";
            final ArrayList<MountDevice> mdevices = new ArrayList<MountDevice>(3);
            final String external_path  = Environment.getExternalStorageDirectory().getAbsolutePath();
            final String system_path    = Environment.getRootDirectory().getAbsolutePath();
            final String data_path      = Environment.getDataDirectory().getAbsolutePath();

            while ((buffer = bufferreader.readLine()) != null) {
                // Lines for virtual filesystems, which don't start with /dev, are ignored.
                if (buffer.startsWith("/dev")) {

                	if ( buffer.contains("/asec")   ||
                         buffer.contains("mmcblk")  ||
                         buffer.contains("loop")) {
                		continue;
                	}

                    // Splits on single spaces, and tokens[1] is the mount point. For example,
                    // "/dev/block/sda1 /mnt/usb vfat rw" gives /mnt/usb. A /dev line with no space
                    // throws here, and the catch below then ends the search with no card.
                    String [] tokens = buffer.split(" ");
                    if (tokens[1].equals(external_path) ||
                        tokens[1].equals(system_path)   ||
                        tokens[1].equals(data_path)     ||
                        tokens[1].equals("/cache")      ||
                        tokens[1].equals("/persist")    ||
                        tokens[1].equals("/preload")) { continue; }

                    mdevices.add( new MountDevice(tokens[0], tokens[1]));
                    EventLogger.log("DeviceDisk", "----> " + buffer);
                }
            }

            // With several candidates, the first one whose mount point does not start with the
            // primary storage path is chosen, and if every one starts with it the result stays
            // null. A single candidate is taken even when it lies under the primary path.
            if (!mdevices.isEmpty()) {
                if (mdevices.size() > 1) {
                    for (MountDevice md : mdevices) {
                        if (!md.mountPoint.startsWith( external_path ) ) {
                            external_sd = new File(md.mountPoint);
                            break;
                        }
                    }
                 } else {
                    external_sd = new File(mdevices.get(0).mountPoint);
                }

                if (external_sd != null) {
                    EventLogger.log("DeviceDisk", "external sd=" + external_sd.getAbsolutePath());
                }
            } else {
                EventLogger.log("DeviceDisk", "No External Sdcard");
            }
        } catch (Exception e) {}
        finally {
            // The finally block closes the reader on both the normal and the exception path, and a
            // failure to close is ignored.
            if (bufferreader != null) {
                try {
                    bufferreader.close();
                } catch (IOException e) {}
            }
        }
        return external_sd;
    }

    /**
     * One candidate line from the mount table: its device and its mount point.
     */
    private static final class MountDevice {

        final String device;
        final String mountPoint;

        public MountDevice(String device, String path) {
            this.device     = device;
            this.mountPoint = path;
        }
    }
}
