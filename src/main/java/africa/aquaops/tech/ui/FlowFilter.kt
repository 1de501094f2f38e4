package africa.aquaops.tech.ui

/** Filter choices, each with its display label. */
enum class FlowFilter(val label: String) {
    /**
     * ALL is declared first, so it has ordinal 0 and leads entries.
     */
    ALL("Everything"),
    NOTES("Notes"),
    MOVES("Moves"),
    APPROVALS("Approvals"),
    PHOTOS("Photos"),
}
