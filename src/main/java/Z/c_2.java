package Z;

/** androidx.webkit's ConditionallySupportedFeature. */
public interface c_2 {
}
