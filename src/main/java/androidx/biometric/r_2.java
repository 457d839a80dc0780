package androidx.biometric;

/** A type named only in AlarmSupport's abstract callback of the other version; nothing makes one. */
public class r_2 {
}
