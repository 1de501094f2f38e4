/*
 * Tests the account actions on the profile. Each test opens MainActivity straight onto the profile
 * with Screens.openProfile, then acts through the UI, or through the shared AppViewModel for
 * dialogs that hold a text field. Results are checked on screen and against the server's API, the
 * in-memory session, or, for an offline save, the pending name kept in prefs. takePhotoFromProfile
 * opens the camera path and writes a picture into the file the camera intent names. The caller
 * then delivers the camera's result, through the shadow activity or, after recreation, through the
 * activity result registry.
 */
package africa.aquaops.tech.ui.screens

import africa.aquaops.tech.Graph
import africa.aquaops.tech.MainActivity
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import africa.aquaops.tech.ui.field
import africa.aquaops.tech.ui.tap
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

// The account on the profile ("More"), each class alone in its process.

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class ProfileSaveTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun savesTheNameToTheServer() {
        Screens.openProfile()
        rule.waitFor("About you")
        rule.field("Full name").performTextReplacement("Amaka Obi-Eze")
        rule.tapOnly("Save").press()
        rule.waitFor("Profile saved")
        // The name is checked both on the server and in the in-memory session, so the save has to
        // update both.
        assertEquals("Amaka Obi-Eze", runBlocking { Graph.api.profile() }.fullName)
        assertEquals("Amaka Obi-Eze", Graph.session.value?.user?.fullName)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class ProfileKeptOfflineTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aNameSavedOfflineIsSentOnTheNextSync() {
        Screens.openProfile()
        rule.waitFor("About you")
        // The server goes unreachable only after the profile has loaded, so only the save fails.
        FieldApp.server.unreachable = true
        rule.field("Full name").performTextReplacement("Amaka Obi-Eze")
        rule.tapOnly("Save").press()
        // An offline save keeps the name in prefs as pending while the session already shows it.
        // The sync below is what sends it.
        rule.waitTill { Graph.prefs.pendingProfileName == "Amaka Obi-Eze" }
        assertEquals("Amaka Obi-Eze", Graph.session.value?.user?.fullName)
        FieldApp.server.unreachable = false
        // Sync runs with the server reachable again, and the server's profile must then carry the
        // pending name.
        runBlocking { Graph.repo.sync() }
        assertEquals("Amaka Obi-Eze", runBlocking { Graph.api.profile() }.fullName)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class ProfilePhotoTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aCameraPictureBecomesTheProfilePhoto() {
        val scenario = Screens.openProfile()
        val asked = rule.takePhotoFromProfile(scenario)
        // An empty Intent is enough, since the picture is already in the file named by
        // EXTRA_OUTPUT.
        scenario.onActivity { shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent()) }
        // The wait is long because avatarUrl is expected only after the picture has been uploaded.
        rule.waitTill(15_000) { Graph.repo.profile.value?.avatarUrl != null }
        assertNotNull(runBlocking { Graph.api.profile() }.avatarUrl)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class ProfilePhotoRecreatedTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aPictureTakenWhileThePhoneRotatedStillBecomesThePhoto() {
        val scenario = Screens.openProfile()
        val asked = rule.takePhotoFromProfile(scenario)
        // The activity is made anew while the camera is open, then the camera answers.
        scenario.recreate()
        rule.waitFor("About you")
        // The result goes through the registry under the first activity's request code. The
        // recreated activity's launcher must still receive it there.
        scenario.onActivity { it.activityResultRegistry.dispatchResult(asked.requestCode, Activity.RESULT_OK, Intent()) }
        rule.waitTill(15_000) { Graph.repo.profile.value?.avatarUrl != null }
    }
}

/**
 * Opens the camera from the profile and, as the camera does, writes a picture into the file
 * behind the address it was handed; returns what the screen started, for the camera's answer.
 */
private fun ComposeTestRule.takePhotoFromProfile(scenario: ActivityScenario<MainActivity>): ShadowActivity.IntentForResult {
    waitFor("About you")
    onNodeWithContentDescription("Change photo").press()
    tapInDialog("Take a photo").press()
    // This is lateinit because it is assigned inside the onActivity lambda, which runs before
    // onActivity returns.
    lateinit var asked: ShadowActivity.IntentForResult
    scenario.onActivity { a ->
        asked = shadowOf(a).nextStartedActivityForResult
        // The !! fails the test if the screen started the camera without an output uri.
        val shot = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The picture is written under cacheDir/camera, named by the uri's last path segment,
        // which is the place the app reads it from. A 40×30 JPEG at quality 90 is a small picture
        // that can still be decoded.
        File(File(a.cacheDir, "camera"), shot.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
    }
    return asked
}

// A dialog holding a text field never settles under Robolectric here (its window keeps asking
// for layout), so these three run the action the dialog runs, on the screen's own view model.

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class ChangePasswordTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun theNewPasswordIsTheOneThatWorks() {
        // The profile's view model is called directly, with the sign-in password first and the new
        // one second.
        val vm = Screens.viewModel(Screens.openProfile())
        rule.waitFor("About you")
        var done = false
        vm.changePassword("Field-pass-1", "Stream-Valve-42") { done = true }
        rule.waitTill { done }
        // The test passes only if this login with the new password completes without an exception.
        runBlocking { Graph.api.login("amaka@clearwater.test", "Stream-Valve-42", "") }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class LeaveCompanyTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun leavingClearwaterLeavesHerInBluewell() {
        val vm = Screens.viewModel(Screens.openProfile())
        rule.waitFor("Leave Clearwater Services")
        vm.leaveCompany("Field-pass-1") {}
        // Leaving is confirmed through the session's tenant, which must move to the other company
        // the account belongs to.
        rule.waitTill { Graph.session.value?.tenant?.slug == "bluewell" }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class DeleteAccountTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun theMailedCodeDeletesTheAccountAndSignsOut() {
        val vm = Screens.viewModel(Screens.openProfile())
        rule.waitFor("Delete account")
        var sent = false
        vm.sendDeleteCode { sent = true }
        // The wait guarantees the code was sent before the server's last delete_account code for
        // the address is read below. The !! fails the test if there is none.
        rule.waitTill { sent }
        vm.deleteAccount("Field-pass-1", FieldApp.server.lastCode("amaka@clearwater.test", "delete_account")!!) {}
        rule.waitFor("Forgot password?")
        assertNull(Graph.session.value)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class, qualifiers = PHONE)
class EmailChangeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aTakenAddressIsRefusedAndTheNewOneIsAskedToBeVerified() {
        // The office finds that her mail does not arrive: she is asked to change the address.
        FieldApp.server.suppressEmail(Field.EMAIL)
        val vm = Screens.viewModel(Screens.openProfile())
        rule.waitFor("We cannot send email to your address")
        rule.tap("Change it")
        var refused: String? = null
        // The last lambda receives the refusal message. The address given is already used by
        // another account.
        vm.changeEmail("tunde@clearwater.test", "Field-pass-1", {}) { refused = it }
        rule.waitTill { refused != null }
        assertEquals("This email is already in use.", refused)

        vm.changeEmail("amaka.obi@clearwater.test", "Field-pass-1", {}) {}
        rule.waitFor("Verify your new address")
        // The profile is reloaded so the prompt to verify the new, unverified address shows.
        vm.loadProfile()
        rule.waitFor("Please verify your email")
        rule.tap("Send the link").press()
        rule.waitFor("We sent a link to your email")
        // Two verify_email mails are expected: one sent by the address change and one by Send the
        // link.
        assertEquals(2, FieldApp.server.mails("amaka.obi@clearwater.test").count { it.kind == "verify_email" })
    }
}
