/*
 * Appends the exception's message to sb, which mutates it, then passes str and the combined text
 * to VelocityLogger.debug.
 */
package unnamed;

public abstract class ExceptionLogger {
    public static void logException(Exception exception, StringBuilder sb, VelocityLogger velocityLogger, String str) {
        VelocityLogger.debug(str, sb.append(exception.getMessage()).toString());
    }
}
