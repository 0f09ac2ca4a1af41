/*
 * Resets by reflection the state that the app's singletons keep for the life of the process. Every
 * ServiceFetcher in GaldevioContextImpl's static fetchers map loses its cachedService, and
 * AppDataHelper's static instance is cleared. The dir and mounted fields of the StorageType
 * constants are then recomputed from the current Environment. Tests call reset() first in @Before,
 * before they take the Application, so that the next service lookups are built afresh.
 */
package galdevio.app;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import galdevio.android.filesystem.StorageVolumes;
import galdevio.android.filesystem.StorageVolumes.StorageType;
import unnamed.AppDataHelper;

/**
 * Each test is a new process for the app: the services GaldevioContextImpl keeps for the process are
 * dropped, so that the next ones are made on this test's Application; the other state the app keeps
 * for its process (labels and icons, the storage volumes found at start) is read again.
 */
public final class Services {

    public static void reset() {
        try {
            Field fetchers = GaldevioContextImpl.class.getDeclaredField("fetchers");
            fetchers.setAccessible(true);
            // fetchers is a static field, so it is read with get(null); a fetcher whose
            // cachedService is null builds its service again on the next lookup.
            for (Object fetcher : ((Map<?, ?>) fetchers.get(null)).values()) {
                Field cached = GaldevioContextImpl.ServiceFetcher.class.getDeclaredField("cachedService");
                cached.setAccessible(true);
                cached.set(fetcher, null);
            }
            set(AppDataHelper.class, null, "instance", null);
            set(StorageType.class, StorageType.EXTERNAL_STORAGE, "dir", Environment.getExternalStorageDirectory());
            set(StorageType.class, StorageType.EXTERNAL_STORAGE, "mounted",
                    Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
            set(StorageType.class, StorageType.DATA_STORAGE, "dir", Environment.getDataDirectory());
            // The removable card comes from StorageVolumes' own private finder, so the test sees
            // the card the app would find; a null result leaves dir null and mounted false.
            Method find = StorageVolumes.class.getDeclaredMethod("findExternalSdcard");
            find.setAccessible(true);
            File card = (File) find.invoke(null);
            set(StorageType.class, StorageType.EXTERNAL_MOVEABLE_STORAGE, "dir", card);
            set(StorageType.class, StorageType.EXTERNAL_MOVEABLE_STORAGE, "mounted", card != null);
        } catch (ReflectiveOperationException e) {
            // A missing field or method fails the test setup at once instead of leaving old state
            // behind.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null target means a static field. getDeclaredField looks only at the type itself, so the
     * field must be declared there and not inherited.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
