package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun aWrongPasswordSignsNobodyInTheRightOneKeepsTheSessionForTheNextStart() = runBlocking {
        val wrong = runCatching { Graph.repo.signIn(EMAIL, "not-the-password") }.exceptionOrNull()
        assertEquals("invalid_credentials", (wrong as ApiException).code)
        assertNull(Graph.secure.tokens())

        val entry = Graph.repo.signIn(EMAIL, PASSWORD)
        // She works for two companies, so the app asks which one.
        assertTrue(entry is Repo.Entry.Choose)
        assertEquals(setOf("clearwater", "bluewell"), (entry as Repo.Entry.Choose).companies.map { it.slug }.toSet())
        Graph.repo.chooseCompany(entry.companies.first { it.slug == "clearwater" })

        assertEquals("clearwater", Graph.session.value?.tenant?.slug)
        assertNull(Graph.repo.pending.value)
        // A store opened afresh, as at the next start, reads the tokens and the session back.
        val again = SecureStore(Graph.app)
        assertNotNull(again.tokens())
        assertEquals(EMAIL, again.session()?.user?.email)
    }
}
