/*
 * Robolectric tests that drive the reporting tool from a host activity. They shake through shadow
 * sensor events, tap the dialog's rows, build the report screen from the intent the host started,
 * and send to a local MockWebServer. ReportingTool keeps its state in static fields, so setUp
 * resets them by reflection before each test and points ApiManager at the mock server. ApiManager
 * answers from OkHttp's threads through main-looper posts, so send keeps idling the looper until a
 * toast shows instead of idling once.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.repo.ApiManager
import am.appwise.reportingtool.view.activity.ReportBugActivity
import am.appwise.reportingtool.view.dialog.*
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.*
import android.hardware.*
import android.location.*
import android.os.*
import android.support.v4.content.ContextCompat
import android.view.*
import android.widget.*
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration
import java.util.concurrent.TimeUnit

// A host app's screen, as the README shows it.
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The blue full-screen view lets the screenshot test check the colour of the captured
        // centre pixel.
        setContentView(View(this).apply { setBackgroundColor(Color.BLUE) })
        // Token and user data are set before initTool, because the tests expect initTool to throw
        // IllegalAccessException on an empty token.
        ReportingTool.accessToken = "host-token"
        ReportingTool.userData = "user 42"
        ReportingTool.initTool(this, true)
    }
}

@RunWith(RobolectricTestRunner::class)
class ReportingToolTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own server, and
     * tearDown shuts it down.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // ReportingTool is one object for the whole process: each test starts it afresh.
        val state = mapOf("dialog" to null, "showOnShake" to true, "isShowingOnShake" to false, "showCount" to 0, "accessToken" to "host-token")
        for ((name, value) in state) {
            // The object's fields are static, so set takes a null receiver; a renamed field makes
            // getDeclaredField throw NoSuchFieldException.
            ReportingTool::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // This adds an accelerometer so that getDefaultSensor finds one and the detector can
        // register.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        ApiManager.serverUrl = server.url("/report").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Shadow of the application's SensorManager, through which tests add sensors, read the
     * registered listeners and push events.
     */
    private fun sensors() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))

    /**
     * setup() runs create, start, postCreate, resume and visible, so the host's onCreate, and with
     * it initTool, has run when this returns.
     */
    private fun <T : Activity> start(activity: Class<T>) = Robolectric.buildActivity(activity).setup().get()

    /**
     * Runs everything already posted to the main looper, such as the location answer and
     * ApiManager's callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The latest dialog shown anywhere; it is null until one has been shown, which the shake test
     * checks.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    private fun tap(view: View) = view.performClick().also { idle() }

    private fun shake(gravities: Float = 4f) {
        // The default 4 g on the y axis is 39.2 m/s², over the detector's 2.7 g threshold; 1.5 g
        // is under it.
        val values = floatArrayOf(0f, gravities * SensorManager.GRAVITY_EARTH, 0f)
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(values).build())
        idle()
    }

    // Opens the report screen from the dialog's row; beforeStart sees it created, not started.
    private fun report(row: Int, host: Activity = start(HostActivity::class.java), beforeStart: (Activity) -> Unit = {}): ReportBugActivity {
        ReportingTool.showDialog()
        tap(dialog().findViewById(row))
        // Robolectric records activities the host asks to start instead of launching them, so the
        // report screen is built here from that recorded intent.
        val controller = Robolectric.buildActivity(ReportBugActivity::class.java, shadowOf(host).nextStartedActivity)
        // The location test uses this gap to plant a last known location on the new activity's
        // LocationManager before start and resume run.
        beforeStart(controller.create().get())
        return controller.start().postCreate(null).resume().visible().get()
    }

    // Taps send and waits for the toast that answers; returns what the server got.
    private fun send(report: Activity): String {
        // The toast count before the tap is the baseline, since the answer arrives later through a
        // main-looper post.
        val toasts = ShadowToast.shownToastCount()
        tap(report.findViewById(R.id.send))
        val deadline = System.currentTimeMillis() + 10_000
        // The loop sleeps and idles until exactly one more toast shows or ten seconds pass.
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        // This fails if no toast came within the deadline.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        // takeRequest gives null when no request reached this server, as when the address refused
        // the connection, and that becomes "" here.
        return server.takeRequest(1, TimeUnit.SECONDS)?.body?.readUtf8() ?: ""
    }

    @Test
    fun setUpReadsTheColoursAndListensForShakesGivenATokenAndShowOnShake() {
        val activity = start(Activity::class.java)
        // An empty token must make initTool throw; with the token back and showOnShake false, the
        // dialog opens on demand but no sensor listener is registered.
        ReportingTool.accessToken = ""
        assertThrows(IllegalAccessException::class.java) { ReportingTool.initTool(activity, true) }
        ReportingTool.accessToken = "host-token"
        ReportingTool.initTool(activity, false)
        ReportingTool.showDialog()
        assertTrue(sensors().listeners.isEmpty() && dialog().isShowing)
        // HostActivity calls initTool with true, which must leave exactly one accelerometer
        // listener and take both colours from the resources.
        val host = start(HostActivity::class.java)

        assertEquals(ContextCompat.getColor(host, R.color.colorAccent), ReportingTool.colorAccent)
        assertEquals(ContextCompat.getColor(host, R.color.colorDarkGray), ReportingTool.colorContentBackground)
        assertEquals(1, sensors().listeners.size)
    }

    @Test
    fun eachShakeShowsTheDialogOnceAndTheFifthAndSixthOfferToStopIt() {
        start(HostActivity::class.java)
        // 1.5 g is under the threshold, so no dialog has ever been shown and dialog() is null.
        shake(gravities = 1.5f)
        assertNull(dialog())

        for (show in 1..6) {
            // Two shakes in a row must still leave a single showing dialog.
            shake()
            shake()
            assertTrue(dialog().isShowing)
            // The shake row must be visible only from the fifth showing on: hidden for shows 1 to
            // 4, visible for 5 and 6.
            assertEquals(show >= 5, dialog().findViewById<View>(R.id.shake).visibility == View.VISIBLE)
            // Dismissing lets the next shake show the dialog again, and idle runs what the
            // dismissal posted.
            dialog().dismiss()
            idle()
        }
    }

    @Test
    fun showDialogShowsTheDialogAndNeedsAToken() {
        start(HostActivity::class.java)

        ReportingTool.showDialog()
        assertTrue(dialog() is ReportingDialog && dialog().isShowing)

        // Clearing the token after init must make showDialog itself throw.
        ReportingTool.accessToken = ""
        assertThrows(IllegalAccessException::class.java) { ReportingTool.showDialog() }
    }

    @Test
    fun tappingTheShakeRowStopsShowingOnShake() {
        start(HostActivity::class.java)
        // Dismiss, then shake, five times, so the fifth showing has the shake row visible; on the
        // first pass no dialog exists yet, hence the safe call.
        repeat(5) {
            dialog()?.dismiss()
            idle()
            shake()
        }
        val row = dialog().findViewById<View>(R.id.shake)

        // After the tap the row must be gone, and a further shake must leave the dialog closed.
        tap(row)
        shake()

        assertEquals(View.GONE, row.visibility)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun tappingTheLogoWritesAnEmailToTheMaker() {
        val host = start(HostActivity::class.java)
        ReportingTool.showDialog()

        // The logo must start an ACTION_SENDTO intent with a bare mailto: URI and a fixed subject,
        // which the host records as its next started activity.
        tap(dialog().findViewById(R.id.logo))

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:", intent.dataString)
        assertEquals("Reporting tool", intent.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun theBugRowScreenshotsTheHostAndOpensTheReportScreen() {
        val host = start(HostActivity::class.java)
        val report = report(R.id.bug, host)

        // The first dialog ever shown is the reporting dialog, which must be closed by the time
        // the report screen is up.
        assertFalse(ShadowDialog.getShownDialogs().first().isShowing)
        assertEquals("Bug", report.findViewById<EditText>(R.id.titleInput).text.toString())
        val thumbnail = (report.findViewById<ImageView>(R.id.media).drawable as BitmapDrawable).bitmap
        // The thumbnail must match the host's decor view size, and its centre pixel must be the
        // host's blue, so it is a capture of the host.
        assertEquals(host.window.decorView.run { width to height }, thumbnail.width to thumbnail.height)
        assertEquals(Color.BLUE, thumbnail.getPixel(thumbnail.width / 2, thumbnail.height / 2))
    }

    @Test
    fun theFeedbackRowOpensTheReportScreenFromAHostWithNoClassName() {
        // An anonymous Activity subclass has an empty simple name and no canonical name; the
        // feedback flow must still open for it.
        val host = start(object : Activity() {}.javaClass)
        // This host doesn't call initTool itself, so the test does it here, with showOnShake true.
        ReportingTool.initTool(host, true)

        assertEquals("Feedback", report(R.id.feedback, host).findViewById<EditText>(R.id.titleInput).text.toString())
    }

    @Test
    fun theReportGathersTheFactsBehindALoadingDialog() {
        // One empty 200 response serves the single send below.
        server.enqueue(MockResponse())
        val report = report(R.id.bug) {
            // The fix is planted before the screen starts, and its longitude must come back
            // unchanged as 44.51 in the sent JSON.
            val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.18; longitude = 44.51 }
            shadowOf(it.getSystemService(LocationManager::class.java)).setLastKnownLocation(fix.provider, fix)
        }

        val loading = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().single()
        // Exactly one LoadingDialog must have been shown while the facts were gathered; it must
        // not be cancelable and must already be hidden.
        assertFalse(shadowOf(loading).isCancelable || loading.isShowing)
        // This cuts the json_body part out of the raw multipart body: it skips past that part's
        // name and its blank header line, up to the next boundary, so ...name="json_body" headers,
        // a blank line, {...}, then --boundary yields {...}.
        val json = JSONObject(send(report).substringAfter("json_body\"").substringAfter("\r\n\r\n").substringBefore("\r\n--"))
        assertEquals(44.51, json.getJSONObject("location").getDouble("longitude"), 0.0)
        assertEquals(Build.MODEL, json.getJSONObject("device").getString("model"))
        // The host-specific fields must hold HostActivity's class name, the values HostActivity
        // set before initTool, and the report screen's own package.
        val host = listOf("activityName", "userData", "accessToken", "packageName").map { json.getString(it) }
        assertEquals(listOf(HostActivity::class.java.name, "user 42", "host-token", report.packageName), host)
    }

    @Test
    fun holdingTheThumbnailShowsThePreviewUntilLiftedOrCancelled() {
        val report = report(R.id.bug)
        // Each touch waits a second of looper time so that animations finish, then reads the
        // preview's scale and the dim layer's alpha.
        fun touch(action: Int): List<Float> {
            report.findViewById<View>(R.id.media).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 9f, 9f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return listOf(report.findViewById<View>(R.id.previewImage).scaleX, report.findViewById<View>(R.id.previewDimm).alpha)
        }

        // Both lift and cancel must end the preview: down shows it fully as (1, 1) and the end
        // hides it as (0, 0). The second pass shows it can open again.
        for (end in listOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL)) {
            assertEquals(listOf(1f, 1f), touch(MotionEvent.ACTION_DOWN))
            assertEquals(listOf(0f, 0f), touch(end))
        }
    }

    @Test
    fun aFocusedFieldsUnderlineTakesTheAccentColour() {
        val report = report(R.id.feedback)
        val accent = ContextCompat.getColor(report, R.color.colorAccent)
        val lightGray = ContextCompat.getColor(report, R.color.colorLightGray)
        // Focuses a field and reads both underline colours; the result of requestFocus is ignored,
        // only its side effect matters.
        fun focus(id: Int) = report.findViewById<View>(id).requestFocus().let {
            listOf(R.id.line, R.id.messageLine).map { (report.findViewById<View>(it).background as ColorDrawable).color }
        }

        // Only the focused field's underline takes the accent colour, and the other stays light
        // grey.
        assertEquals(listOf(accent, lightGray), focus(R.id.titleInput))
        assertEquals(listOf(lightGray, accent), focus(R.id.messageInput))
    }

    @Test
    fun sendingTriesAgainAfterNoServerOrARefusalAndClosesOnceDone() {
        val report = report(R.id.bug)
        // The loading dialog is fetched up front, because it must be hidden after each failed
        // send.
        val loading = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().single()
        // A server is started only for its address and shut down at once, so the first send meets
        // a refused connection and goes through onFailure, and server gets no request.
        ApiManager.serverUrl = MockWebServer().run { url("/").toString().also { shutdown() } }
        send(report)
        ApiManager.serverUrl = server.url("/report").toString()
        // A 401 is not successful, so it must give the error toast too, with the screen left open
        // for another try.
        server.enqueue(MockResponse().setResponseCode(401))
        send(report)
        assertEquals(report.getString(R.string.send_error), ShadowToast.getTextOfLatestToast())
        assertFalse(loading.isShowing || report.isFinishing)

        server.enqueue(MockResponse())
        // With withMedia unchecked, the body must leave out the image part.
        report.findViewById<CheckBox>(R.id.withMedia).isChecked = false
        assertFalse(send(report).contains("name=\"image\""))
        report.findViewById<CheckBox>(R.id.withMedia).isChecked = true
        server.enqueue(MockResponse())
        val body = send(report)

        // With media on, the body must hold json_body and an image part sent as a PNG file; the
        // done toast then shows and the activity finishes.
        assertTrue(body.contains("json_body") && body.contains("filename=\"image\"\r\nContent-Type: image/png"))
        assertEquals(report.getString(R.string.done), ShadowToast.getTextOfLatestToast())
        assertTrue(report.isFinishing)
    }
}
