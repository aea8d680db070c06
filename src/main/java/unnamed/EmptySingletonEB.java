/*
 * Stateless single instance; the private constructor forbids creating more.
 */
package unnamed;

public final class EmptySingletonEB {
    public static final EmptySingletonEB INSTANCE = new EmptySingletonEB();

    private EmptySingletonEB() {
    }
}
