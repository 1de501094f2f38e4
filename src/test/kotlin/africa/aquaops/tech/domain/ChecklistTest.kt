/*
 * Checks when a single checklist item counts as answered, and how unanswered required items become
 * Problem entries keyed by checklist and the item key. The answered function takes the item, its
 * stored JSON value, the signer's name and a function that counts photos per evidence category.
 * The problems function also takes a template, the answers by key, whether a client signature is
 * required, and a function that turns a category into its display label.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.ChecklistItem
import africa.aquaops.tech.data.ChecklistTemplate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChecklistTest {
    /**
     * Photo counter that reports none in every category, for the cases that do not involve photos.
     */
    private val noPhotos: (String) -> Int = { 0 }
    /**
     * Wraps Checklist.answered for one item of the given type, keyed k.
     */
    private fun answered(type: String, value: JsonElement?, signedBy: String? = null, photos: (String) -> Int = noPhotos) =
        Checklist.answered(ChecklistItem("k", type = type), value, signedBy, photos)

    @Test
    fun numbersMustBeRealNumbersAndChecksMustBeTicked() {
        assertTrue(answered("number", JsonPrimitive(5.5)))
        // A number item needs a JSON number, so the string 5 is not enough, and a check item needs
        // true.
        assertFalse(answered("number", JsonPrimitive("5")))
        assertTrue(answered("check", JsonPrimitive(true)))
        assertFalse(answered("check", JsonPrimitive(false)))
    }

    @Test
    fun textAndUnknownTypesNeedNonBlankText() {
        assertTrue(answered("text", JsonPrimitive("ok")))
        // An unrecognised type such as rating falls back to the text rule.
        assertTrue(answered("rating", JsonPrimitive("4 stars")))
        assertFalse(answered("text", JsonPrimitive(" ")))
        assertFalse(answered("text", JsonNull))
        // JSON null, an object and blank text all count as unanswered, as does no value at all.
        assertFalse(answered("text", JsonObject(emptyMap())))
        assertFalse(answered("text", null))
    }

    @Test
    fun photosAreCountedUnderTheirCategoryDefaultingToAfterAndSignaturesNeedAName() {
        val photos: (String) -> Int = { if (it == "after") 1 else 0 }
        // A photo item with no category is counted under after, so one after photo answers it but
        // does not answer an item set to before.
        assertTrue(answered("photo", null, photos = photos))
        assertFalse(Checklist.answered(ChecklistItem("k", type = "photo", evidenceCategory = "before"), null, null, photos))
        // Signature items look at signedBy rather than the value, and a blank name does not count.
        assertTrue(answered("signature", null, signedBy = "Ada"))
        assertFalse(answered("signature", null, signedBy = " "))
    }

    @Test
    fun eachUnansweredRequiredItemIsOneProblemWordedByItsType() {
        val t = ChecklistTemplate(
            "t",
            items = listOf(
                ChecklistItem("ph", "pH", type = "number", required = true),
                ChecklistItem("valve", "Valve closed", type = "check", required = true),
                ChecklistItem("tank", "Tank", type = "photo", required = true, evidenceCategory = "before"),
                ChecklistItem("notes", "Notes", required = true),
                ChecklistItem("extra", "Extra", type = "number"),
                ChecklistItem("done", "Done", required = true),
            ),
        )
        // Only done is answered and extra is optional, so the other four required items fail in
        // template order. Each problem is worded by the item's type, and the category label is
        // passed through the given function.
        val problems = Checklist.problems(
            t, mapOf("done" to JsonPrimitive("yes")), null, requiresSignature = false, noPhotos, { it.uppercase() },
        )
        assertEquals(
            listOf(
                Problem("checklist.ph", "Enter pH"),
                Problem("checklist.valve", "Tick \"Valve closed\""),
                Problem("checklist.tank", "Add a photo under \"BEFORE\""),
                Problem("checklist.notes", "Fill in \"Notes\""),
            ),
            problems,
        )
    }

    @Test
    fun aNeededSignatureIsReportedOnceEvenWithoutATemplate() {
        val sign = "The client's sign-off is needed: type their name or take their signature"
        // With no template, a required signature still yields one signedBy problem in generic
        // wording.
        assertEquals(listOf(Problem("signedBy", sign)), Checklist.problems(null, emptyMap(), "", true, noPhotos, { it }))
        // A signature item in the template switches to wording that names the item, and it still
        // reports once under signedBy, not under checklist.sig. A signer's name clears it.
        val withItem = ChecklistTemplate("t", items = listOf(ChecklistItem("sig", "Client", type = "signature", required = true)))
        assertEquals(
            listOf(Problem("signedBy", "Client: type the client's name or take their signature")),
            Checklist.problems(withItem, emptyMap(), null, true, noPhotos, { it }),
        )
        assertEquals(emptyList<Problem>(), Checklist.problems(withItem, emptyMap(), "Ada", true, noPhotos, { it }))
    }
}
