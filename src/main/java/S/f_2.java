package S;

/** The value AlarmSupport.setViewTag keeps in a view's tag; nothing in this app makes one. */
public class f_2 {
}
