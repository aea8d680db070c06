/*
 * Provides one stateless shared instance; nothing else can construct it.
 */
package unnamed;

public final class EmptySingletonG {
    public static final EmptySingletonG INSTANCE = new EmptySingletonG();

    private EmptySingletonG() {
    }
}
