package n;

import androidx.collection.ArrayMap;

/** An ArrayMap from metadata key to value type. */
public final class k_2 extends ArrayMap<String, Integer> {
}
