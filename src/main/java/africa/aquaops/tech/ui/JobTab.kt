package africa.aquaops.tech.ui

/** The two tabs of an open job. */
enum class JobTab { WORK, FLOW }
