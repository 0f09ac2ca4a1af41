/*
 * Loads thumbnails in the background and keeps them in a memory cache keyed by path. A path is
 * requested at most once: a cached bitmap is returned directly, and a first request returns null
 * and queues a media-store thumbnail read on AsyncTask's pool. The result is cached and handed to
 * the callback on the main thread. Both cache and requested are guarded by the cache lock.
 */
package com.lenovo.optimizer.files.browser;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The thumbnails of the media pages. One that was loaded comes at once; else it is read in the
 * background from the media store's thumbnails (of the row's id and kind, "image" or "video") and
 * handed to the callback on the UI thread, with the path it was asked for.
 */
public final class ImageLoader {

	public interface ImageLoadCallback {
		void onImageLoaded(Bitmap bitmap, String imageUrl);
	}

	/**
	 * Never emptied; it grows with every thumbnail loaded.
	 */
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/** Paths asked for once: a thumbnail the media store has not is not asked for again. */
	private final Set<String> requested = new HashSet<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public Bitmap loadBitmap(Context ctx, final String path, final String kind, final int id,
			final ImageLoadCallback callback) {
		synchronized (cache) {
			// A path that is still loading, or whose load failed, gets null and no new load.
			if (cache.containsKey(path) || !requested.add(path)) {
				return cache.get(path);
			}
		}
		final ContentResolver resolver = ctx.getContentResolver();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// "video" reads a video thumbnail, and any other kind reads an image thumbnail;
				// both use the micro size and the given row id.
				final Bitmap bitmap = "video".equals(kind)
						? MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
								MediaStore.Video.Thumbnails.MICRO_KIND, null)
						: MediaStore.Images.Thumbnails.getThumbnail(resolver, id,
								MediaStore.Images.Thumbnails.MICRO_KIND, null);
				// Without a thumbnail nothing is cached and no callback comes, and the path stays
				// requested, so it is not tried again.
				if (bitmap == null) {
					return;
				}
				synchronized (cache) {
					cache.put(path, bitmap);
				}
				// The callback runs on the main thread, as the bitmap may be put into views.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageLoaded(bitmap, path);
					}
				});
			}
		});
		return null;
	}
}
