package am.appwise.reportingtool

import am.appwise.reportingtool.repo.ApiManager
import am.appwise.reportingtool.view.activity.ReportBugActivity
import am.appwise.reportingtool.view.dialog.LoadingDialog
import am.appwise.reportingtool.view.dialog.ReportingDialog
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * A host app's screen, set up as the README shows.
 */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(View(this).apply { setBackgroundColor(Color.BLUE) })
        ReportingTool.accessToken = "host-token"
        ReportingTool.userData = "user 42"
        ReportingTool.initTool(this, true)
    }
}

@RunWith(RobolectricTestRunner::class)
class ReportingToolTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        // ReportingTool is one object for the whole process: each test starts it afresh.
        val state = mapOf("dialog" to null, "showOnShake" to true, "isShowingOnShake" to false, "showCount" to 0)
        for ((name, value) in state) {
            ReportingTool::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        ApiManager.serverUrl = server.url("/report").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun sensors() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))

    private fun <T : Activity> start(activity: Class<T>) = Robolectric.buildActivity(activity).setup().get()

    private fun startHost() = start(HostActivity::class.java)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog() = ShadowDialog.getLatestDialog()

    private fun tap(view: View) = view.performClick().also { idle() }

    private fun shake(gravities: Float = 4f) {
        val values = floatArrayOf(0f, gravities * SensorManager.GRAVITY_EARTH, 0f)
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(values).build())
        idle()
    }

    // Opens the report screen from the dialog's row; beforeStart sees it created, not started.
    private fun openReport(host: Activity, row: Int, beforeStart: (Activity) -> Unit = {}): ReportBugActivity {
        ReportingTool.showDialog()
        tap(dialog().findViewById(row))
        val controller = Robolectric.buildActivity(ReportBugActivity::class.java, shadowOf(host).nextStartedActivity)
        beforeStart(controller.create().get())
        return controller.start().postCreate(null).resume().visible().get()
    }

    // Taps send and waits for the toast that answers; returns what the server got.
    private fun send(report: Activity): String {
        val toasts = ShadowToast.shownToastCount()
        tap(report.findViewById(R.id.send))
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        return server.takeRequest(1, TimeUnit.SECONDS)?.body?.readUtf8() ?: ""
    }

    private fun title(report: Activity) = report.findViewById<EditText>(R.id.titleInput).text.toString()

    @Test
    fun setUpReadsTheColoursAndListensForShakesGivenATokenAndShowOnShake() {
        val activity = start(Activity::class.java)
        ReportingTool.accessToken = ""
        assertThrows(IllegalAccessException::class.java) { ReportingTool.initTool(activity, true) }
        ReportingTool.initTool(activity, false)
        assertTrue(sensors().listeners.isEmpty())

        val host = startHost()

        assertEquals(ContextCompat.getColor(host, R.color.colorAccent), ReportingTool.colorAccent)
        assertEquals(ContextCompat.getColor(host, R.color.colorDarkGray), ReportingTool.colorContentBackground)
        assertEquals(1, sensors().listeners.size)
    }

    @Test
    fun eachShakeShowsTheDialogOnceAndTheFifthAndSixthOfferToStopIt() {
        startHost()
        shake(gravities = 1.5f)
        assertNull(dialog())

        for (show in 1..6) {
            shake()
            shake()
            assertTrue(dialog() is ReportingDialog && dialog().isShowing)
            assertEquals(show >= 5, dialog().findViewById<View>(R.id.shake).visibility == View.VISIBLE)
            dialog().dismiss()
            idle()
        }
    }

    @Test
    fun showDialogShowsTheDialogAndNeedsAToken() {
        startHost()

        ReportingTool.showDialog()
        assertTrue(dialog() is ReportingDialog && dialog().isShowing)

        ReportingTool.accessToken = ""
        assertThrows(IllegalAccessException::class.java) { ReportingTool.showDialog() }
    }

    @Test
    fun tappingTheShakeRowStopsShowingOnShake() {
        startHost()
        repeat(5) {
            dialog()?.dismiss()
            idle()
            shake()
        }
        val row = dialog().findViewById<View>(R.id.shake)

        tap(row)
        shake()

        assertEquals(View.GONE, row.visibility)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun tappingTheLogoWritesAnEmailToTheMaker() {
        val host = startHost()
        ReportingTool.showDialog()

        tap(dialog().findViewById(R.id.logo))

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:", intent.dataString)
        assertEquals("Reporting tool", intent.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun theBugRowScreenshotsTheHostAndOpensTheReportScreen() {
        val host = startHost()

        val report = openReport(host, R.id.bug)

        assertFalse(ShadowDialog.getShownDialogs().first().isShowing)
        assertEquals("Bug", title(report))
        val thumbnail = (report.findViewById<ImageView>(R.id.media).drawable as BitmapDrawable).bitmap
        val screen = host.window.decorView
        assertEquals(listOf(screen.width, screen.height), listOf(thumbnail.width, thumbnail.height))
        assertEquals(Color.BLUE, thumbnail.getPixel(thumbnail.width / 2, thumbnail.height / 2))
    }

    @Test
    fun theFeedbackRowOpensTheReportScreenFromAHostWithNoClassName() {
        class LocalHost : Activity() {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                ReportingTool.initTool(this, true)
            }
        }

        val report = openReport(start(LocalHost::class.java), R.id.feedback)

        assertEquals("Feedback", title(report))
    }

    @Test
    fun theReportGathersTheFactsBehindALoadingDialog() {
        server.enqueue(MockResponse())
        val report = openReport(startHost(), R.id.bug) {
            val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.18; longitude = 44.51 }
            shadowOf(it.getSystemService(LocationManager::class.java)).setLastKnownLocation(fix.provider, fix)
        }

        val loading = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().single()
        assertFalse(shadowOf(loading).isCancelable || loading.isShowing)
        val body = send(report)
        val json = JSONObject(Regex("json_body\".*?\r\n\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL).find(body)!!.groupValues[1])
        assertEquals(44.51, json.getJSONObject("location").getDouble("longitude"), 0.0)
        assertEquals(Build.MODEL, json.getJSONObject("device").getString("model"))
        assertEquals("en", json.getJSONObject("language").getString("languageCode"))
        val host = listOf("activityName", "userData", "accessToken", "packageName").map { json.getString(it) }
        assertEquals(listOf(HostActivity::class.java.name, "user 42", "host-token", report.packageName), host)
    }

    @Test
    fun holdingTheThumbnailShowsThePreviewUntilLiftedOrCancelled() {
        val report = openReport(startHost(), R.id.bug)
        fun touch(action: Int): List<Float> {
            report.findViewById<View>(R.id.media).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 9f, 9f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val image = report.findViewById<View>(R.id.previewImage)
            return listOf(image.scaleX, image.scaleY, report.findViewById<View>(R.id.previewDimm).alpha)
        }

        for (end in listOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL)) {
            assertEquals(listOf(1f, 1f, 1f), touch(MotionEvent.ACTION_DOWN))
            assertEquals(listOf(0f, 0f, 0f), touch(end))
        }
    }

    @Test
    fun aFocusedFieldsUnderlineTakesTheAccentColour() {
        val report = openReport(startHost(), R.id.feedback)
        val accent = ContextCompat.getColor(report, R.color.colorAccent)
        val lightGray = ContextCompat.getColor(report, R.color.colorLightGray)
        fun focus(id: Int) = report.findViewById<View>(id).requestFocus().let {
            listOf(R.id.line, R.id.messageLine).map { (report.findViewById<View>(it).background as ColorDrawable).color }
        }

        assertEquals(listOf(accent, lightGray), focus(R.id.titleInput))
        assertEquals(listOf(lightGray, accent), focus(R.id.messageInput))
    }

    @Test
    fun sendingTriesAgainAfterNoServerOrARefusalAndClosesOnceDone() {
        val report = openReport(startHost(), R.id.bug)
        val loading = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().single()
        val url = ApiManager.serverUrl
        ApiManager.serverUrl = MockWebServer().run { url("/").toString().also { shutdown() } }
        send(report)
        ApiManager.serverUrl = url
        server.enqueue(MockResponse().setResponseCode(401))
        send(report)
        assertEquals(report.getString(R.string.send_error), ShadowToast.getTextOfLatestToast())
        assertFalse(loading.isShowing || report.isFinishing)

        server.enqueue(MockResponse())
        report.findViewById<CheckBox>(R.id.withMedia).isChecked = false
        assertFalse(send(report).contains("name=\"image\""))
        report.findViewById<CheckBox>(R.id.withMedia).isChecked = true
        server.enqueue(MockResponse())
        val body = send(report)

        assertTrue(body.contains("json_body") && body.contains("name=\"image\"; filename=\"image\"\r\nContent-Type: image/png"))
        assertEquals(report.getString(R.string.done), ShadowToast.getTextOfLatestToast())
        assertTrue(report.isFinishing)
    }
}
