/*
 * Appends s and then c to the builder, and returns the builder's full text.
 */
package unnamed;

public abstract class StringBuilderUtils
{
    public static final String appendWithSuffix(final StringBuilder sb, final String s, final char c) {
        return sb.append(s).append(c).toString();
    }
}
