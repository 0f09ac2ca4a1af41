/*
 * Holds one process-wide instance, created lazily under the class lock, whose setCurrentPage
 * records a page number; the context argument is not used.
 */
package com.galdevio.ui;

import android.content.Context;

/**
 * The main screen's tab that a screen opened from it belongs to, kept for the app's process.
 */
public final class UiStateManager {

	private static UiStateManager instance;

	private int currentPage;

	public static synchronized UiStateManager getInstance(Context context) {
		if (instance == null)
			instance = new UiStateManager();
		return instance;
	}

	public final void setCurrentPage(int page) {
		currentPage = page;
	}
}
