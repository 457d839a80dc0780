package app.callbacks;

/**
 * Reports one download's progress with its fixed id, name and total. If no listener is registered,
 * the update is dropped.
 */
public final class DownloadStateCallback implements u0.p_2 {
    public final int id;
    public final String name;
    public final Long total;

    public DownloadStateCallback(int id, String name, Long total) {
        this.id = id;
        this.name = name;
        this.total = total;
    }

    @Override
    public final Object b(Object obj, Object obj2) {
        int id = this.id;
        String name = this.name;
        Long total = this.total;
        // Unboxing throws a NullPointerException if the received count arrives as null.
        long longValue = (Long) obj;
        String state = (String) obj2;
        v0.c_2.e("state", state);
        MainActivityCallbacks mainActivityCallbacks = DownloadHelper.listener;
        if (mainActivityCallbacks != null) {
            mainActivityCallbacks.notifyDownloadState(id, name, longValue, total, state);
        }
        return l0.f_2.a;
    }
}
