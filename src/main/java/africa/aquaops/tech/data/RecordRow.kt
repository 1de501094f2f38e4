/*
 * Stores any object as JSON text, with at most one row per kind and id pair.
 */
package africa.aquaops.tech.data

import androidx.room.Entity

@Entity(tableName = "records", primaryKeys = ["kind", "id"])
data class RecordRow(
    val kind: String,
    val id: String,
    val json: String,
)
