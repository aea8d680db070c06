/*
 * Exposes a single stateless instance; no other can be constructed.
 */
package unnamed;

public final class EmptySingletonD {
    public static final EmptySingletonD INSTANCE = new EmptySingletonD();

    private EmptySingletonD() {
    }
}
