/*
 * Describes the text markers that GPUtil.parseSpannableString strips, and where their text lands.
 */
package dravirio.soc.src.models

/** A marker type and its tag: [a1]text[/a1] marks clickable text with id 1. */
enum class SpannableStringType(val tag: String) {
    /**
     * Tag a gives the markers [aN] and [/aN].
     */
    CLICKABLE("a"),
    // Only stripped: text in [p1]..[/p1] stays plain.
    PLAIN("p")
}

/** Where the text of a marker with this type and id lies once its marker is stripped. */
data class SpannableStringData(
    val type: SpannableStringType,
    val spanId: Int,
    val startIndex: Int,
    val endIndex: Int
)
