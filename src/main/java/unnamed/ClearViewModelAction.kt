package unnamed

/** Runs [AdViewModel.onCleared] on the given view model. */
internal class ClearViewModelAction(private val receiver: AdViewModel) : Function0<Unit> {
    /**
     * Lets clearing be passed as a no-argument callback.
     */
    override fun invoke() {
        receiver.onCleared()
    }
}
