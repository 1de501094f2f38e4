/*
 * Two ways a Move can be carried out, held in its mode field.
 */
package africa.aquaops.tech.domain

enum class MoveMode {
    DIRECT,
    REQUEST,
}
