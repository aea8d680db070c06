/*
 * A mutable selected index that holds -1 until something is assigned.
 */
package unnamed;

public final class SelectionState
{
    public int selectedIndex;
    
    public SelectionState() {
        this.selectedIndex = -1;
    }
}
