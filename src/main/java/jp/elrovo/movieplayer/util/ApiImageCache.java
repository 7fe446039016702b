/*
 * Keeps decoded bitmaps in memory, keyed by URL, for Volley's ImageLoader, and evicts the least
 * recently used ones once their total size passes the limit.
 */
package jp.elrovo.movieplayer.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * ImageLoader 用のメモリキャッシュ。上限は最大ヒープの1/8 (KB 単位)。
 */
public class ApiImageCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> mCache;

    public ApiImageCache() {
        // The limit is in KB. For example, a 256 MB maximum heap gives 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are counted in KB to match the limit's unit, so a bitmap under 1 KB counts
                // as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
