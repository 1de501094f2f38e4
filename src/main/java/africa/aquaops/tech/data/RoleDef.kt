package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** A role: its `key` plus the `permissions` it grants. */
@Serializable
data class RoleDef(val key: String, val label: String = "", val permissions: List<String> = emptyList())
