/*
 * Walks KycNewActivity's tier-1 flow for a newly registered user: pick the birth country from a
 * list, choose a document, take photos, enter an address from suggestions, enter an ID number,
 * then upload. Camera permission is granted up front. Each photo is made by building
 * CameraActivity from the intent the flow started for a result, giving it a bitmap, accepting it,
 * and passing its result back to the KYC activity. After the flow, the server's record of the user
 * is checked: the kyc level, the profile fields and the order of the uploads.
 */
package com.dranetor.app.ui.kyc

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.dranetor.app.R
import com.dranetor.app.TestBackend
import com.dranetor.app.api.GlobalStorage
import com.dranetor.app.ui.kycNew.KycNewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KycTier1Test {
    /**
     * Assigned in setUp before every test; each test starts with a new activity and a new user.
     */
    private lateinit var kyc: KycNewActivity
    private lateinit var email: String

    @Before
    fun setUp() {
        GlobalStorage.clearCache()
        email = TestBackend.newUser("kyc${System.nanoTime()}@wallet.example", kyc = "registered")
        TestBackend.login(email, "Secret123!")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        kyc = Robolectric.buildActivity(KycNewActivity::class.java).setup().get()
    }

    /**
     * Looks the user up on each access, so assertions see the state at the time they run.
     */
    private val user get() = TestBackend.server.state.user(email)
    private fun destination() = Navigation.findNavController(kyc, R.id.nav_view).currentDestination?.id
    private fun <T : View> view(id: Int): T = kyc.findViewById(id)
    private fun click(id: Int) { view<View>(id).performClick(); TestBackend.await { true } }

    /** Intro -> country of birth from the picker -> verify. */
    private fun chooseBirthCountry(name: String) {
        click(R.id.next_button)
        assertEquals(R.id.step1Fragment2, destination())
        // Waits for the click listener to be set, since clicking before then would do nothing.
        TestBackend.await { view<View>(R.id.select_country_container).hasOnClickListeners() }
        // Verify stays disabled until a country is chosen.
        assertFalse(view<View>(R.id.verify_button).isClickable)
        click(R.id.select_country_container)
        val list = view<RecyclerView>(R.id.country_list)
        // Waits until row 0 has a laid-out view holder, because rows are read through their
        // holders.
        TestBackend.await { list.adapter?.itemCount ?: 0 > 0 && list.findViewHolderForAdapterPosition(0) != null }
        val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.country).text.contains(name) }
        row.performClick()
        TestBackend.await { kyc.findViewById<View?>(R.id.verify_button)?.isClickable == true }
        // The chosen name is copied into the country field.
        assertEquals(name, view<TextView>(R.id.et_country).text.toString())
        click(R.id.verify_button)
    }

    /** The camera is a device: it hands CameraActivity a picture, the user accepts it, the result goes back. */
    private fun takePhoto() {
        click(R.id.enable_camera)
        // The capture request is taken from the intents the activity started for a result, so it
        // can be answered below.
        val request = shadowOf(kyc).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request.intent).setup().get()
        // Any bitmap will do; the 40×30 size only has to be a valid image.
        camera.onBitmapReady(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        TestBackend.await { camera.findViewById<View>(R.id.ok_button) != null }
        camera.findViewById<View>(R.id.ok_button).performClick()
        assertTrue(camera.isFinishing)
        // Gives the KYC activity the camera's result code and data, as the system would on return.
        shadowOf(kyc).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        TestBackend.await { true }
    }

    @Test
    fun idCardAddressAndIdNumberUnlockTier1() {
        chooseBirthCountry("Croatia")
        click(R.id.document_idcard)
        takePhoto()
        // The ID card needs a second photo of its back.
        assertEquals(kyc.getString(R.string.flip_your_id_card), view<TextView>(R.id.title_text).text.toString())
        takePhoto()
        assertEquals(R.id.step5Fragment2, destination())
        takePhoto()
        assertEquals(R.id.kycAddressFragment, destination())

        // Waits for the address form's listener before checking that next is disabled while the
        // fields are empty.
        TestBackend.await { view<View>(R.id.next_button).hasOnClickListeners() }
        assertFalse(view<View>(R.id.next_button).isClickable)
        val street = view<AutoCompleteTextView>(R.id.perm_street)
        street.requestFocus()
        street.setText("Main")
        // Moves the clock forward 400 ms so that delayed work posted by typing can run and fetch
        // suggestions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        TestBackend.await { street.adapter.count > 0 }
        // The user taps the first suggestion: the field takes its text, then the item click runs.
        street.setText(street.adapter.getItem(0) as String)
        street.onItemClickListener.onItemClick(null, null, 0, 0)
        TestBackend.await { true }
        // Choosing the suggestion fills the street, the city and the country.
        assertEquals("Main Square 1", street.text.toString())
        assertEquals("Ljubljana", view<TextView>(R.id.perm_city).text.toString())
        assertEquals("Slovenia", view<TextView>(R.id.perm_country).text.toString())
        assertTrue(view<View>(R.id.next_button).isClickable)
        // next is enabled only while the country text is valid, so an unknown name disables it
        // again.
        view<TextView>(R.id.perm_country).text = "Atlantis"
        assertFalse(view<View>(R.id.next_button).isClickable)
        view<TextView>(R.id.perm_country).text = "Slovenia"
        click(R.id.next_button)

        assertEquals(R.id.kycIDNumberFragment, destination())
        // Croatia as birth country asks for an OIB.
        assertEquals("OIB", view<TextView>(R.id.id_description).text.toString())
        // Croatia's OIB is numeric: a keyboard opens for digits and types through its input connection.
        val editor = EditorInfo()
        val keyboard = view<EditText>(R.id.id_number).onCreateInputConnection(editor)!!
        assertEquals(InputType.TYPE_CLASS_NUMBER, editor.inputType and InputType.TYPE_MASK_CLASS)
        keyboard.commitText("1234", 1)
        // Four digits are not enough to enable finish; eleven are typed in total.
        assertFalse(view<View>(R.id.btn_finish).isClickable)
        keyboard.commitText("5678901", 1)
        click(R.id.btn_finish)
        TestBackend.await { destination() == R.id.tier1CompleteFragment }
        assertEquals("tier1", user.kyc)
        // The profile stores the birth country as HR and the address country as SI: the two fields
        // are separate.
        assertEquals("HR", user.profile.get("country").asString)
        assertEquals("12345678901", user.profile.get("identity_number").asString)
        assertEquals("SI", user.profile.getAsJsonObject("permanent_address").get("country").asString)
    }

    @Test
    fun passportInACountryWithoutIdNumberUploadsAfterTheSelfie() {
        chooseBirthCountry("Slovenia")
        click(R.id.document_passport)
        // A passport skips the photo of the back and goes straight to the next photo step.
        assertEquals(R.id.step4Fragment2, destination())
        takePhoto()
        assertEquals(R.id.step6Fragment2, destination())
        takePhoto()
        TestBackend.await { destination() == R.id.tier1CompleteFragment }
        assertEquals("tier1", user.kyc)
        // The document, the profile and then the photo reach the server in that order.
        assertEquals(listOf("document", "profile", "photo"), user.uploads)
    }

    @Test
    fun aFailedUploadShowsTheErrorScreenAndRetryGoesBack() {
        chooseBirthCountry("Slovenia")
        click(R.id.document_passport)
        takePhoto()
        // The expired token makes the upload after the last photo fail.
        GlobalStorage.token = "expired"
        takePhoto()
        TestBackend.await { destination() == R.id.errorFragment }
        // The loading dialog is hidden again on failure, and the user stays at registered.
        assertFalse(kyc.loadingDialog!!.isShowing)
        assertEquals("registered", user.kyc)
        click(R.id.main_button)
        // Retry returns to the last photo step.
        assertEquals(R.id.step6Fragment2, destination())
    }
}
