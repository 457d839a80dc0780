package app.alarm;

import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/** ResourcesCompat's colour state list cache (private there): a scratch TypedValue per thread, the cache, and its lock. */
public final class ColorStateListCache {
    public static final ThreadLocal<TypedValue> tempTypedValue = new ThreadLocal<>();
    public static final WeakHashMap<ColorStateListCacheKey, SparseArray<ColorStateListCacheEntry>> caches = new WeakHashMap<>();
    public static final Object lock = new Object();
}
