/*
 * Bundles one job's detail with its related lists; full and draft may be null, and visits defaults
 * to null.
 */
package africa.aquaops.tech.data

data class JobBundle(
    val full: JobFull?,
    val timeline: List<TimelineEntry>,
    val files: List<FileDto>,
    val signatures: List<SignatureView>,
    val parts: List<PartDto>,
    val readings: List<ReadingDto>,
    val uploads: List<UploadRow>,
    val draft: ChecklistDraft?,
    val visits: VisitsDto? = null,
)
