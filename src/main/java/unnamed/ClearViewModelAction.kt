package unnamed

/** Runs [ClearGate.onCleared] on the given gate. */
internal class ClearViewModelAction(private val receiver: ClearGate) : Function0<Unit> {
    /**
     * Lets clearing be passed as a no-argument callback.
     */
    override fun invoke() {
        receiver.onCleared()
    }
}
