package africa.aquaops.tech.domain

import africa.aquaops.tech.data.ChecklistItem
import africa.aquaops.tech.data.ChecklistTemplate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Whether a checklist is complete enough to finish with.
 *
 * Pure — no storage, no UI.
 */
object Checklist {
    /**
     * Whether [item], answered with [value] (and the client's
     * [signedBy] name and, for photo items, [photos] counted by
     * category), counts as complete — the single rule [problems]
     * checks every required item against.
     */
    fun answered(
        item: ChecklistItem,
        value: JsonElement?,
        signedBy: String?,
        photos: (String) -> Int,
    ): Boolean {
        // Objects and arrays become null here, so they never count as answered. A JSON null stays
        // a primitive but is neither a string, a number nor true.
        val scalar = value as? JsonPrimitive
        // A number sent as a string, such as "5", does not count. A check counts only when true,
        // so false leaves it open. Unknown types are treated as text and need non-blank content.
        return when (item.type) {
            "number" -> scalar != null && !scalar.isString && scalar.doubleOrNull != null
            "check" -> scalar != null && scalar.booleanOrNull == true
            "photo" -> photos(item.evidenceCategory ?: "after") > 0
            "signature" -> !signedBy.isNullOrBlank()
            else -> scalar != null && scalar.isString && scalar.content.isNotBlank()
        }
    }

    /**
     * Everything standing between this checklist and finishing, as
     * [Problem]s — one per [ChecklistItem.required] item left
     * unanswered, plus the signature if it is needed and missing.
     * Empty when nothing is missing.
     *
     * [photos] answers how many photos are on file under a category.
     * [categoryLabel] turns that category name into the label used in
     * the message.
     */
    fun problems(
        template: ChecklistTemplate?,
        results: Map<String, JsonElement>,
        signedBy: String?,
        requiresSignature: Boolean,
        photos: (String) -> Int,
        categoryLabel: (String) -> String,
    ): List<Problem> {
        val out = mutableListOf<Problem>()
        // A null template yields no item problems, but the signature check below still runs.
        for (item in template?.items.orEmpty().filter { it.required }) {
            if (answered(item, results[item.key], signedBy, photos)) continue
            out += when (item.type) {
                "number" -> Problem("checklist.${item.key}", "Enter ${item.label}")
                "check" -> Problem("checklist.${item.key}", "Tick \"${item.label}\"")
                "photo" -> {
                    // This uses the same "after" default as answered, so the message names the
                    // category that was counted.
                    val category = item.evidenceCategory ?: "after"
                    Problem(
                        "checklist.${item.key}",
                        "Add a photo under \"${categoryLabel(category)}\"",
                    )
                }
                "signature" -> Problem("signedBy", "${item.label}: type the client's name or take their signature")
                else -> Problem("checklist.${item.key}", "Fill in \"${item.label}\"")
            }
        }
        // A required signature item has already reported under "signedBy", so this adds no second
        // problem for the same path.
        if (requiresSignature && signedBy.isNullOrBlank() && out.none { it.path == "signedBy" }) {
            out += Problem("signedBy", "The client's sign-off is needed: type their name or take their signature")
        }
        return out
    }
}
