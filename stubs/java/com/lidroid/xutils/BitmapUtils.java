// Stand-in for the xUtils 2 image loader: decodes local paths and http(s) URLs off the main thread, with a memory cache.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {

	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8 / 1024)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount() / 1024;
		}
	};
	// the latest request of each view; only it may complete (views are touched on the main thread only)
	private static final Map<View, Object> CURRENT = new WeakHashMap<View, Object>();

	private final Context context;
	private final BitmapDisplayConfig config = new BitmapDisplayConfig();
	private int failedImageId;

	public BitmapUtils(Context context) {
		this.context = context;
	}

	public BitmapUtils configDefaultLoadFailedImage(int resId) {
		failedImageId = resId;
		return this;
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, new SimpleBitmapLoadCallBack<T>());
	}

	public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
		CURRENT.remove(container);
		Bitmap cached = uri == null ? null : CACHE.get(uri);
		if (cached != null) {
			callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		if (uri == null || uri.length() == 0) {
			callBack.onLoadFailed(container, uri, failedImage());
			return;
		}
		final Object request = new Object();
		CURRENT.put(container, request);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(uri);
				main.post(new Runnable() {
					public void run() {
						if (CURRENT.get(container) != request) return;
						CURRENT.remove(container);
						if (bitmap == null) {
							callBack.onLoadFailed(container, uri, failedImage());
							return;
						}
						CACHE.put(uri, bitmap);
						long size = bitmap.getByteCount();
						// onLoading is called once, after the load, with total and current both
						// the decoded bitmap's byte count; xUtils itself reports progress while
						// the image downloads.
						callBack.onLoading(container, uri, config, size, size);
						callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI);
					}
				});
			}
		}, "xutils-bitmap").start();
	}

	private Drawable failedImage() {
		return failedImageId == 0 ? null : context.getDrawable(failedImageId);
	}

	private static Bitmap load(String uri) {
		try {
			InputStream in;
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				HttpURLConnection conn = HttpUtils.open(uri);
				if (conn.getResponseCode() >= 300) return null;
				in = conn.getInputStream();
			} else {
				in = new FileInputStream(uri);
			}
			byte[] bytes = HttpUtils.readAll(in);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	public void clearCache() {
		CACHE.evictAll();
	}

	public void clearCache(String uri) {
		CACHE.remove(uri);
	}

	public void clearMemoryCache(String uri) {
		CACHE.remove(uri);
	}

	public void clearDiskCache(String uri) {
		// no disk cache is kept
	}

	public void closeCache() {
		// nothing to close: the cache lives in memory only
	}
}
