package africa.aquaops.tech.ui.screens

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.FieldApp
import africa.aquaops.tech.ui.field
import africa.aquaops.tech.ui.tap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.google.GoogleCredentialStandIn

// The ways in: each class runs alone in its process (Graph is built once a process).

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun signsInAfterAFieldErrorAndChoosesTheCompany() {
        // Two notices are posted, and only n-2 is a warning with a call-to-action label and
        // target; the assertions below depend on which of the two gets closed.
        FieldApp.server.setAppPolicy("ok", notices = listOf(
            mapOf("id" to "n-1", "title" to "New price list", "body" to "From Monday."),
            mapOf("id" to "n-2", "title" to "Roads closed in Lekki", "body" to "Plan your trips.", "severity" to "warning",
                "ctaLabel" to "See the map", "ctaTarget" to "https://aquaops.test/roads"),
        ))
        // runBlocking makes the check finish before the app is launched.
        runBlocking { Graph.updates.check(true) }
        Screens.grant()
        Screens.launch()
        // The warning comes first, with its link; once closed, it stays closed.
        rule.waitFor("Roads closed in Lekki")
        rule.tap("See the map")
        // Closing is done on the warning, so only its id should be recorded below, and the plain
        // notice n-1 is shown next.
        rule.onNodeWithContentDescription("Close").press()
        rule.waitFor("New price list")
        assertEquals(setOf("n-2"), Graph.prefs.noticesClosed)
        rule.waitFor("Forgot password?")
        // The email has no @, so sign-in stops at the form's own email message and the password is
        // not tried.
        rule.signInWith("amaka", "Field-pass-1")
        rule.onNodeWithText("An email address needs an @, like name@example.com").assertExists()

        // Replacement clears the bad text first; input would append to "amaka".
        rule.field("Email").performTextReplacement("amaka@clearwater.test")
        rule.tap("Sign in").press()
        rule.waitFor("Choose where to work")
        // Amaka is asked to choose a company here and picks Bluewell in the Google test, so she is
        // a member of at least two companies.
        rule.tap("Clearwater Services").press()
        rule.waitFor("Hello, Amaka")
        assertEquals("clearwater", Graph.session.value?.tenant?.slug)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class TwoStepCodeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aWrongCodeIsToldAndTheMailedCodeSignsIn() {
        Screens.grant()
        Screens.launch()
        rule.waitFor("Forgot password?")
        rule.signInWith("tunde@clearwater.test", "Two-step-1")
        rule.waitFor("Two-step verification")

        // performTextInput types into the empty field; the retry below uses replacement so the
        // wrong code is cleared rather than extended.
        rule.field("Code").performTextInput("000000")
        rule.tap("Verify").press()
        rule.waitFor("Wrong code")
        rule.field("Code").performTextReplacement(FieldApp.server.lastCode("tunde@clearwater.test", "two_factor")!!)
        rule.tap("Verify").press()
        rule.waitFor("Hello, Tunde")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class GoogleSignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun noAccountOnThePhoneIsToldThenTheAccountSignsIn() {
        Screens.grant()
        Screens.launch()
        rule.waitFor("Continue with Google")
        GoogleCredentialStandIn.account = null
        rule.tap("Continue with Google").press()
        rule.waitFor("No Google account")

        GoogleCredentialStandIn.account = "amaka@clearwater.test"
        rule.tap("Continue with Google").press()
        rule.waitFor("Choose where to work")
        rule.tap("Bluewell Boreholes").press()
        rule.waitFor("Hello, Amaka")
        assertEquals("bluewell", Graph.session.value?.tenant?.slug)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class ForgotPasswordTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun sendsTheResetLinkWithoutSayingWhetherTheAccountExists() {
        Screens.grant()
        val vm = Screens.viewModel(Screens.launch())
        rule.waitFor("Forgot password?")
        // The reset dialog holds a text field, which never settles under Robolectric here, so the
        // test runs what its "Send link" runs.
        vm.forgotPassword("nobody@clearwater.test")
        // Resetting forgot to null between the calls lets the second wait see only the second
        // call's result, not the first one still held.
        rule.waitTill { vm.forgot.value != null }
        vm.forgot.value = null
        vm.forgotPassword("amaka@clearwater.test")
        rule.waitTill { vm.forgot.value != null }
        // Only the existing account gets a reset_password mail, and the unknown address gets none.
        assertEquals("reset_password", FieldApp.server.mails("amaka@clearwater.test").last().kind)
        assertTrue(FieldApp.server.mails("nobody@clearwater.test").isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class NotTechnicianTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun anOfficeAccountIsToldAndSignsOut() {
        Screens.grant()
        Screens.launch()
        rule.waitFor("Forgot password?")
        // This account signs in, but the app turns it away with the technicians-only message
        // instead of letting it in.
        rule.signInWith("kemi@clearwater.test", "Office-1")
        rule.waitFor("This app is for technicians")
        rule.tap("Sign out").press()
        // Signing out returns to the sign-in form, recognised by its "Forgot password?" link.
        rule.waitFor("Forgot password?")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class SuspendedTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun checkAgainLetsTheTechnicianInOnceAccessIsBack() {
        Screens.grant()
        Screens.launch()
        rule.waitFor("Forgot password?")
        rule.signInWith("bisi@clearwater.test", "Paused-1")
        rule.waitFor("You cannot work here right now")
        rule.tap("Check again").press()
        // waitForIdle lets the first check finish, so the assertion proves the suspended screen
        // stays while the membership is still suspended.
        rule.waitForIdle()
        rule.onNodeWithText("You cannot work here right now").assertExists()

        // Only after the membership is made active does the second check let Bisi through.
        FieldApp.server.setMembership("bisi@clearwater.test", "clearwater", "active")
        rule.tap("Check again").press()
        rule.waitFor("Hello, Bisi")
    }
}
