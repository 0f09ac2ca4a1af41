/*
 * Wraps a filesystem path with a lazily cached size and a checked flag used for selection.
 * Directory sizes come from the native realSize call and file sizes from File.length. Either way
 * the result is stored once in cachedSize. listItems builds child items and sorts them largest
 * first, and that sort computes each child's size.
 */
package galdevio.filesystem;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import unnamed.CheckedFlag;

public class FileItem extends File {
	// Directory sizes are computed by the native library
	public native long realSize(String path);

	static {
		// Runs once when the class is initialised, and realSize cannot work unless this library
		// has loaded.
		System.loadLibrary("galdevio-filesystem");
	}

	public static final Comparator<FileItem> sizeComparator = new Comparator<FileItem>() {

		@Override
		public int compare(FileItem a, FileItem b) {
			// Orders by descending length. For lengths 10 and 5 it returns -1, so the larger item
			// sorts first.
			return a.length() > b.length() ? -1 : a.length() < b.length() ? 1 : 0;
		}

	};
	/**
	 * A value of -1 means not yet computed, and length() fills it in on the first call. The size
	 * constructor presets it so nothing is computed.
	 */
	private long cachedSize = -1;
	private CheckedFlag checkState = new CheckedFlag();

	private FileItem(File dir, String file) {
		super(dir, file);
	}

	public FileItem(String path) {
		super(path);
	}

	public FileItem(String path, long size) {
		super(path);
		this.cachedSize = size;
	}

	public final boolean isChecked() {
		return checkState.isChecked();
	}

	public final void setChecked(boolean checked) {
		checkState.setChecked(checked);
	}

	public final void toggle() {
		checkState.toggle();
	}

	@Override
	public long length() {
		if (this.cachedSize > -1)
			return this.cachedSize;
		// A path that does not exist counts as size 0, and that 0 is cached.
		if (!exists())
			this.cachedSize = 0;
		else if (isDirectory()) {
			this.cachedSize = realSize(this.getAbsolutePath());
		} else {
			this.cachedSize = super.length();
		}
		return this.cachedSize;
	}

	@Override
	public boolean delete() {
		return super.delete();
	}

	public final FileItem[] listItems() {
		String[] children = this.list();
		Comparator<FileItem> comparator = FileItem.sizeComparator;
		FileItem[] listItems = null;
		// File.list returns null when the path is not a directory or cannot be read, and that null
		// is handed back to the caller.
		if (children == null) {
			listItems = null;
		} else {
			int length = children.length;
			listItems = new FileItem[length];
			for (int i = 0; i < length; ++i)
				listItems[i] = new FileItem(this, children[i]);
			if (comparator != null)
				Arrays.sort(listItems, comparator);
		}
		return listItems;
	}

	public final void reduceSize(long reducedSize) {
		// This only adjusts a size already cached as positive, for a path that exists and is not a
		// regular file. When nothing is cached, the call does nothing.
		if (this.cachedSize > 0 && this.exists() && !this.isFile())
			this.cachedSize -= reducedSize;
	}
}
