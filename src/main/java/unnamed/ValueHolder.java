/*
 * Holds one LogWriter reference, volatile so that writes show in other threads.
 */
package unnamed;

public final class ValueHolder
{
    public volatile LogWriter value;
}
