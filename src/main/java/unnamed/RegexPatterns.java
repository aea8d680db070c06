/*
 * Compiles two patterns once: a lowercase letter followed by lowercase letters, digits or
 * underscores, and exactly eight lowercase hex digits.
 */
package unnamed;

import kotlin.text.Regex;

public abstract class RegexPatterns
{
    public static final Regex identifierPattern;
    public static final Regex hex8Pattern;
    
    static {
        identifierPattern = new Regex("[a-z][a-z0-9_]*");
        hex8Pattern = new Regex("[0-9a-f]{8}");
    }
}
