package vallatra.utils;

/**
 * String helpers.
 */
public class ExtendedString {

    /** Fills the %s placeholders of format with args, in order. */
    public static String getString(String format, String[] args) {
        return String.format(format, (Object[]) args);
    }
}
