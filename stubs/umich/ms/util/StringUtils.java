package umich.ms.util;

/**
 * Own replacement (stubs/) for the spectra library's string helper.
 */
public class StringUtils {
    public static boolean isNullOrWhitespace(CharSequence s) {
        return s == null || s.toString().isBlank();
    }
}
