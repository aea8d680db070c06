/*
 * One shared instance with no state; construction elsewhere is blocked.
 */
package unnamed;

public final class EmptySingletonE {
    public static final EmptySingletonE INSTANCE = new EmptySingletonE();

    private EmptySingletonE() {
    }
}
