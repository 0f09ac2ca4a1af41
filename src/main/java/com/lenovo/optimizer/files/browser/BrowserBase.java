/*
 * Base class for the file-manager pages. Subclasses provide the tab title and a view made once.
 * They also use buildSelection, together with getExcludedPaths, to make a LIKE selection on a path
 * column. This keeps the phone-storage pages from listing files that sit on a removable card
 * mounted inside that storage.
 */
package com.lenovo.optimizer.files.browser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import galdevio.android.filesystem.StorageVolumes;

import unnamed.StoragePathUtils;

/**
 * A page of the file manager's tabs: its title on the tab, its view in the pager, and the media
 * store selection of the files under the folders it shows.
 */
public abstract class BrowserBase {

	private final Context context;

	/**
	 * The selection of a media store query and its arguments.
	 */
	static final class SelectionArgs {
		/**
		 * A WHERE clause with ? placeholders, and their values in the same order.
		 */
		String selection;
		String[] selectionArgs;
	}

	protected BrowserBase(Context ctx) {
		this.context = ctx;
	}

	public Context getContext() {
		return context;
	}

	public abstract String getTitle();

	/** The page's view, made once. */
	public abstract View createView(ViewGroup parent);

	protected final Drawable getDrawable(int resId) {
		return context.getResources().getDrawable(resId);
	}

	/**
	 * The column is like any included path and like none of the excluded ones (which may be null),
	 * each a "%path%" argument: for example "(_data like ? or _data like ?) and _data not like ?".
	 */
	protected final SelectionArgs buildSelection(String column, List<String> excluded,
			List<String> included) {
		SelectionArgs args = new SelectionArgs();
		// A null excluded list counts as empty.
		int excludedCount = excluded == null ? 0 : excluded.size();
		// Included values come first, then excluded ones, in the order the placeholders appear.
		args.selectionArgs = new String[included.size() + excludedCount];
		StringBuilder selection = new StringBuilder("(");
		int count = 0;
		for (String path : included) {
			selection.append(count > 0 ? " or " : "").append(column).append(" like ?");
			// For included [/a, /b] and excluded [/c], the arguments are "%/a%", "%/b%", "%/c%";
			// each matches the path anywhere in the column.
			args.selectionArgs[count++] = "%" + path + "%";
		}
		selection.append(")");
		for (int i = 0; i < excludedCount; i++) {
			selection.append(" and ").append(column).append(" not like ?");
			args.selectionArgs[count++] = "%" + excluded.get(i) + "%";
		}
		args.selection = selection.toString();
		return args;
	}

	/**
	 * The paths to leave out of the given ones: while the page shows the phone's storage, those of
	 * the removable card, which may be mounted inside it; none (null) for the card itself.
	 */
	protected final List<String> getExcludedPaths(List<String> paths) {
		StorageVolumes card = StorageVolumes.getMoveableStorage();
		// Nothing is excluded when no card is available or when the page itself shows the card.
		if (!card.isAvailable() || paths.contains(card.getPath())) {
			return null;
		}
		// The card's path is resolved first; every alias of it is then excluded, so the card is
		// left out under any of its names.
		return StoragePathUtils.getAliases(StoragePathUtils.resolvePath(card.getPath()));
	}
}
