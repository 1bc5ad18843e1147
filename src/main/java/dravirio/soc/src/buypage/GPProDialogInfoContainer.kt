/*
 * Feature pages of the pro dialog, and a lookup of a page's position by its action id.
 */
package dravirio.soc.src.buypage

/** One feature page of the pro dialog. */
class GPProDialogInfo(val actionId: String, val title: String, val description: String)

class GPProDialogInfoContainer(val list: List<GPProDialogInfo>) {

    /** The index of the item with this actionId, or -1 when no item has it. */
    fun getIndexForActionId(actionId: String): Int {
        // The first match wins when ids repeat; backup in the example content gives 2.
        return list.indexOfFirst { it.actionId == actionId }
    }
}
