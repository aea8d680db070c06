/*
 * Appends the exception's message to the builder and returns the builder's full text.
 */
package unnamed;

public abstract class ExceptionMessages
{
    public static final String appendExceptionMessage(final Exception ex, final StringBuilder sb) {
        return sb.append(ex.getMessage()).toString();
    }
}
