/*
 * Bundles the three tile inputs into the Triple that emitTiles destructures.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.DayBounds

private fun tilesTriple(r: ConfigReply?, s: Session?, d: DayBounds) = Triple(r, s, d)
