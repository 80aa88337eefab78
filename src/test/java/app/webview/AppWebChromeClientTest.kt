/*
 * Exercises the chrome client that MainActivity installed, covering geolocation prompts, page
 * media requests and the file chooser. start grants permissions to the application before building
 * the activity, because onCreate requests CAMERA only when it is not already held. answers
 * records, in order, what every page callback received, so a test can check both the values and
 * that each request was answered once. Permission results and chooser results are fed back through
 * MainActivity's onRequestPermissionsResult (code 1002) and onActivityResult (code 1005), which
 * answer the stored callbacks and then clear them.
 */
package app.webview

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import com.tuqr.store.MainActivity

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

/** Page requests through the chrome client that MainActivity set on its WebView. */
@RunWith(RobolectricTestRunner::class)
class AppWebChromeClientTest {
    /**
     * The geolocation callback and every file chooser callback append here, one entry per answer.
     */
    private val answers = mutableListOf<Any?>()
    private lateinit var activity: MainActivity
    private lateinit var chrome: WebChromeClient

    /** Starts MainActivity with the given permissions already held by the app. */
    private fun start(vararg held: String) {
        // This grant must come before buildActivity so that onCreate's CAMERA check sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*held)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        chrome = shadowOf(activity.webView).webChromeClient
    }

    /**
     * Records grant as the list of granted resources and deny as "denied", so a partial grant can
     * be told apart from a refusal.
     */
    private class PageRequest(private vararg val wanted: String) : PermissionRequest() {
        var answer: Any? = null
        override fun getOrigin(): Uri = Uri.parse("https://webapp.example/")
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun geolocationIsAnsweredAtOnceOrAfterTheUser() {
        // Each answer becomes one string, "origin allow retain".
        val page = GeolocationPermissions.Callback { origin, allow, retain -> answers += "$origin $allow $retain" }
        val origin = "https://webapp.example/"
        // The first round has one of the two location results granted and expects allow true,
        // since MainActivity accepts either. The second has both denied and expects false.
        for (results in listOf(intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))) {
            // CAMERA held, so no request from the start is pending; Android cancels a second one.
            start(CAMERA)
            // With no location permission held, the client stores the callback and asks for fine
            // and coarse location under code 1002. The page is answered only when the result
            // arrives.
            chrome.onGeolocationPermissionsShowPrompt(origin, page)
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(1002, asked.requestCode)
            assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked.requestedPermissions)
            activity.onRequestPermissionsResult(1002, asked.requestedPermissions, results)
        }
        // Once coarse location is held, the prompt is answered at once without a request. Every
        // answer is expected with retain false.
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(origin, page)
        assertEquals(listOf("$origin true false", "$origin false false", "$origin true false"), answers)
    }

    @Test
    fun pageGetsTheCameraOnlyWhenTheAppHoldsIt() {
        // No CAMERA is held here, so the last request must be onCreate's own CAMERA request.
        start()
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val withoutCamera = PageRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        val videoOnly = PageRequest(RESOURCE_VIDEO_CAPTURE)
        // While CAMERA is not held, the video part is dropped and audio alone is granted. A
        // video-only request, left with nothing, is denied. After the grant, both resources pass.
        chrome.onPermissionRequest(withoutCamera)
        chrome.onPermissionRequest(videoOnly)
        shadowOf(activity.application).grantPermissions(CAMERA)
        val withCamera = PageRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(withCamera)
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), withoutCamera.answer)
        assertEquals("denied", videoOnly.answer)
        assertEquals(listOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE), withCamera.answer)
    }

    private fun choose(): Intent {
        // The callback appends the delivered URI list, or null.
        chrome.onShowFileChooser(activity.webView, ValueCallback { answers += it?.toList() }, null)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chooser must be started for a result with code 1005, the code MainActivity's
        // onActivityResult handles.
        assertEquals(1005, started.requestCode)
        return started.intent
    }

    @Test
    fun fileChooserOffersGalleryAndCameraAndAnswersThePageOnce() {
        start()
        // The capture intent must resolve to an activity for the chooser to offer the camera.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val chooser = choose()
        // The gallery pick (ACTION_PICK_IMAGES) is the chooser's main intent, and exactly one
        // camera capture intent is offered as an initial intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(MediaStore.ACTION_PICK_IMAGES, gallery.action)
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // The camera writes through a content URI from the app's FileProvider authority.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content", output.scheme)
        assertEquals("com.tuqr.store.fileprovider", output.authority)
        // photoPath is a URI string whose path names the empty .jpg that createImageFile made in
        // external Pictures.
        val photo = File(Uri.parse(activity.photoPath).path!!)
        assertTrue(photo.exists() && photo.name.endsWith(".jpg"))
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.parentFile)

        val picked = Uri.parse("content://media/external/images/1")
        // With RESULT_OK and data, the picked item is delivered, not the photo.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        // With RESULT_OK and no data, the page gets the photoPath URI.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, null)
        // photoPath is read now because the next choose() makes a new file and replaces it.
        val photoPath = activity.photoPath
        // The first chooser is never answered by a result. The expected list needs a null for it,
        // which it gets when the second chooser opens.
        choose()
        val second = choose()
        // The cancel answers the second chooser with null. The repeated cancel adds nothing, since
        // onActivityResult clears fileCallback after answering.
        shadowOf(activity).receiveResult(second, Activity.RESULT_CANCELED, null)
        shadowOf(activity).receiveResult(second, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), listOf(Uri.parse(photoPath)), null, null), answers)
    }
}
