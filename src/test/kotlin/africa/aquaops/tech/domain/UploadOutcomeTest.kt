/*
 * Checks UploadOutcome.of, which reads a file upload's HTTP status, the office's text and an
 * optional reason code into Done, Retry, or Refused with a message for the user.
 */
package africa.aquaops.tech.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class UploadOutcomeTest {
    private val gone = UploadOutcome.Refused("Not accepted: this job was reassigned or removed. The photo is kept on this phone.")

    @Test
    fun successIgnoresTheReasonAndAKnownReasonOverridesTheStatus() {
        // A success status wins over any reason. After that, the known reasons decide ahead of the
        // status.
        assertEquals(UploadOutcome.Done, UploadOutcome.of(201, "", "files_locked"))
        assertEquals(UploadOutcome.Retry, UploadOutcome.of(409, "", "visit_not_started"))
        assertEquals(UploadOutcome.Retry, UploadOutcome.of(403, "", "upload_in_progress"))
        // files_locked uses the office text, or its own fallback when that text is blank.
        // job_reassigned always gives the fixed gone text.
        assertEquals(UploadOutcome.Refused("Locked"), UploadOutcome.of(500, "Locked", "files_locked"))
        assertEquals(
            UploadOutcome.Refused("This job no longer takes files. The photo is kept on this phone."),
            UploadOutcome.of(500, " ", "files_locked"),
        )
        assertEquals(gone, UploadOutcome.of(500, "Reassigned to Bo", "job_reassigned"))
    }

    @Test
    fun transientStatusesAreRetried() {
        for (s in listOf(401, 408, 426, 429, 500, 503)) assertEquals(UploadOutcome.Retry, UploadOutcome.of(s, "x"))
    }

    @Test
    fun refusalsUseTheOfficeTextOrTheStatusFallback() {
        assertEquals(UploadOutcome.Refused("Closed"), UploadOutcome.of(409, "Closed"))
        assertEquals(UploadOutcome.Refused("This job no longer takes files."), UploadOutcome.of(409, ""))
        // 413 and 404 give fixed texts even when the office sent one. For 409, 403 and 422, an
        // empty text gets the status fallback.
        assertEquals(UploadOutcome.Refused("The file is too big."), UploadOutcome.of(413, "Max 15 MB"))
        assertEquals(gone, UploadOutcome.of(404, "No such job"))
        assertEquals(UploadOutcome.Refused("You may not add files to this job."), UploadOutcome.of(403, ""))
        assertEquals(UploadOutcome.Refused("The office did not accept this file."), UploadOutcome.of(422, ""))
    }
}
