/*
 * Replaces every occurrence of one {name} placeholder, scanning left to right and copying the text
 * between matches.
 */
package unnamed;

/**
 * Fills named placeholders such as {panel} in a text.
 */
public final class Template {
    public static String fill(String text, String name, String value) {
        String placeholder = "{" + name + "}";
        StringBuffer out = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(placeholder, start)) >= 0) {
            out.append(text.substring(start, found)).append(value);
            // Scanning resumes after the match, so a value that contains the placeholder is not
            // replaced again; fill("a{x}b{x}", "x", "1") gives "a1b1".
            start = found + placeholder.length();
        }
        return out.append(text.substring(start)).toString();
    }
}
