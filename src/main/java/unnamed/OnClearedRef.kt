package unnamed

/**
 * Bound reference to [ClearGate.onCleared], the completion of a profile clear.
 */
internal class OnClearedRef(private val receiver: ClearGate) : () -> Unit {
    override fun invoke() { receiver.onCleared() }
}
