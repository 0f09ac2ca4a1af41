/*
 * resolvePath turns a path into its canonical form. getAliases compares that form with the
 * canonical form of each candidate mount name and keeps the candidates that resolve to the same
 * place. The candidates are the platform's external storage path, the moveable storage path and a
 * fixed list of common mount names. hasAliases asks whether any candidate matched besides the
 * resolved path itself.
 */
package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import galdevio.android.filesystem.StorageVolumes;

/**
 * The paths under which one storage volume shows: its own path with the links in it resolved, and
 * the other paths that lead to the same folder (a phone mounts its storage under several names,
 * such as /sdcard, /mnt/sdcard and /storage/emulated/0). The media paths of a volume start with
 * one of them.
 */
public final class StoragePathUtils {

	private static final String[] MOUNT_NAMES = { "/sdcard", "/mnt/sdcard", "/storage/sdcard0",
			"/storage/emulated/0", "/storage/emulated/legacy", "/storage/sdcard1",
			"/storage/extSdCard", "/mnt/extSdCard", "/mnt/external_sd" };

	/** The path with its links resolved; null for null. */
	public static String resolvePath(String path) {
		if (path == null) {
			return null;
		}
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			// When canonical resolution fails, the absolute path is used, so links stay unresolved
			// but the result is still a full path.
			return new File(path).getAbsolutePath();
		}
	}

	/** The resolved path, then every other known path of the same folder. */
	public static List<String> getAliases(String resolved) {
		ArrayList<String> aliases = new ArrayList<String>();
		if (resolved == null) {
			return aliases;
		}
		// The argument is taken as already resolved and is put first without a check; an
		// unresolved argument lets fewer names match.
		aliases.add(resolved);
		ArrayList<String> names = new ArrayList<String>();
		names.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		names.add(StorageVolumes.getMoveableStorage().getPath());
		for (String name : MOUNT_NAMES) {
			names.add(name);
		}
		for (String name : names) {
			// Example: if /sdcard links to /storage/emulated/0 and resolved is
			// /storage/emulated/0, /sdcard is added; the contains check stops a name that appears
			// twice among the candidates from being added twice.
			if (name != null && !aliases.contains(name) && resolved.equals(resolvePath(name))) {
				aliases.add(name);
			}
		}
		return aliases;
	}

	/** Whether the folder shows under other paths too. */
	public static boolean hasAliases(String resolved) {
		return getAliases(resolved).size() > 1;
	}
}
