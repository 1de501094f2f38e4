package africa.aquaops.tech.domain

/** A status's moves, split by where the UI puts them. */
data class Moves(val primary: List<Move>, val more: List<Move>)
