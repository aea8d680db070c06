/*
 * Cancels a pending file choice: it deletes the capture file first, then delivers null to the
 * chooser.
 */
package unnamed

internal class CancelPendingAction(private val receiver: FileChooser) : () -> Unit {
    override fun invoke() {
        receiver.deleteCaptureFile()
        receiver.deliverFiles(null)
    }
}
