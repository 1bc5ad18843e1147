/*
 * Short aliases for this module's generated R classes, used from packages outside
 * dravirio.soc.src.
 */
package res

typealias ResColor = dravirio.soc.src.R.color
typealias ResDrawable = dravirio.soc.src.R.drawable
typealias ResId = dravirio.soc.src.R.id
typealias ResLayout = dravirio.soc.src.R.layout
typealias ResString = dravirio.soc.src.R.string
typealias ResStyle = dravirio.soc.src.R.style
