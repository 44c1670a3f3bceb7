package app.common.text.util;

/**
 * Plain string joins used when building Persian messages and labels.
 */
public class PersianText {

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static StringBuilder joinToBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
