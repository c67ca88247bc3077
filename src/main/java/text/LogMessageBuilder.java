package text;

/**
 * StringBuilder steps shared by several screens.
 */
public class LogMessageBuilder {

    /** Appends both parts to the builder and returns its whole text. */
    public static String join(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /** A new builder that starts with the given text. */
    public static StringBuilder newBuilder(String text) {
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        return builder;
    }
}
