package o;

/** A type named only in AlarmSupport's abstract callbacks of the other version; nothing makes one. */
public class g_2 {
}
