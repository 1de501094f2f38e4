/*
 * Lists the icon families that a Move can carry in its kind field.
 */
package africa.aquaops.tech.domain

enum class MoveKind { TRIP, ARRIVE, START, SUBMIT, COMPLETE, OTHER, EXCEPTION, PAUSE }
