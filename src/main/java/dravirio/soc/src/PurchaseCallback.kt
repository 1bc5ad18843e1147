/*
 * Lets the dialog tell its host activity that it was dismissed.
 */
package dravirio.soc.src

/** Implemented by the activity that shows the pro dialog. */
interface PurchaseCallback {
    fun onProDialogDismissed()
}
