package unnamed

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to onCleared; a receiver that is not AdViewModel throws ClassCastException.
 */
internal class OnClearedRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, AdViewModel::class.java, "onCleared", "onCleared()V", 0),
    Function0<Unit> {
    override fun invoke() { (receiver as AdViewModel).onCleared() }
}
