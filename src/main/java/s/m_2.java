package s;

import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/** The colour state list cache: a scratch TypedValue per thread, the cache b, and its lock c. */
public final class m_2 {
    public static final ThreadLocal<TypedValue> a = new ThreadLocal<>();
    public static final WeakHashMap<k_2, SparseArray<j_2>> b = new WeakHashMap<>();
    public static final Object c = new Object();
}
