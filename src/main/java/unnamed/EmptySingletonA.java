/*
 * Holds one shared stateless instance; the private constructor prevents others.
 */
package unnamed;

public final class EmptySingletonA {
    public static final EmptySingletonA INSTANCE = new EmptySingletonA();

    private EmptySingletonA() {
    }
}
