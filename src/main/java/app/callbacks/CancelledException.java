/*
 * A checked exception that always carries the message "cancelled".
 */
package app.callbacks;

public final class CancelledException extends Exception {
    public CancelledException() {
        super("cancelled");
    }
}
