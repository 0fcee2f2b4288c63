/*
 * Holds one shared reporting dialog for an activity and shows it on request or when the device is
 * shaken. initTool must run after accessToken is set: it reads theme colors into the public
 * fields, builds the dialog and starts shake detection. Shake handling and showDialog share the
 * same dialog, and flags on this object limit how shake-triggered shows repeat.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.listeners.DisableShakeCallback
import am.appwise.reportingtool.listeners.OnShakeListener
import am.appwise.reportingtool.utils.ShakeDetector
import am.appwise.reportingtool.view.dialog.ReportingDialog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.hardware.SensorManager
import android.support.v4.content.ContextCompat
import android.util.Log

@SuppressLint("StaticFieldLeak")
object ReportingTool {

    /**
     * Reading this before initTool has run throws UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
    /**
     * Stays null until initTool runs, so showDialog before that does nothing.
     */
    private var dialog: ReportingDialog? = null

    /**
     * These colors stay 0 until initTool copies them from the library's color resources.
     */
    var colorPrimary: Int = 0
    var colorPrimaryDark: Int = 0
    var colorPrimaryLight: Int = 0
    var colorAccent: Int = 0
    var colorContentBackground: Int = 0
    var colorSecondary: Int = 0
    var userData: String = ""
    /**
     * True from a shake-triggered show until that dialog is dismissed, so further shakes are
     * ignored meanwhile.
     */
    private var isShowingOnShake = false
    private var showOnShake = true
    var accessToken = ""
    /**
     * Counts only shake-triggered shows and is never reset here.
     */
    private var showCount = 0

    private var sensorManager: SensorManager? = null

    fun initTool(activity: Activity, showOnShake: Boolean) {
        // The check comes first, so no dialog or sensor listener is created without a token.
        if (accessToken == "") throw IllegalAccessException("You must set access token to use this lib")
        this.activity = activity

        colorPrimary = ContextCompat.getColor(activity, R.color.colorPrimary)
        colorPrimaryDark = ContextCompat.getColor(activity, R.color.colorPrimaryDark)
        colorPrimaryLight = ContextCompat.getColor(activity, R.color.colorPrimaryLight)
        colorAccent = ContextCompat.getColor(activity, R.color.colorAccent)
        colorContentBackground = ContextCompat.getColor(activity, R.color.colorDarkGray)
        colorSecondary = ContextCompat.getColor(activity, R.color.colorLightGray)

        dialog = ReportingDialog(activity)
        dialog?.disableShake = object : DisableShakeCallback {
            override fun disableShake() {
                // The qualifier is needed because the showOnShake parameter of initTool shadows
                // the field.
                this@ReportingTool.showOnShake = false
            }
        }

        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

        val shakeDetector = ShakeDetector(activity, object : OnShakeListener {
            override fun onShake(activity: Activity?) {
                if (!this@ReportingTool.showOnShake) return
                if (!isShowingOnShake) {
                    showCount++
                    Log.e("Count", showCount.toString())
                    // The fifth and sixth shake-triggered show offer to hide shaking; the seventh
                    // hides the offer again (before the first show the dialog has no views).
                    if(showCount in 5..7) dialog?.setHideShake(showCount < 7)
                    dialog?.show()
                    isShowingOnShake = true
                    // The listener is set again on each shake-triggered show and clears the flag
                    // on dismiss.
                    dialog?.setOnDismissListener { isShowingOnShake = false }
                }
            }
        })
        // Shake detection starts only if showOnShake asks for it and the system returned a
        // SensorManager; showDialog works either way.
        if (showOnShake) sensorManager?.let { shakeDetector.start(it) }
    }

    /**
     * Shows the same dialog without touching the shake flag or counter.
     */
    fun showDialog() {
        if (accessToken == "") throw IllegalAccessException("You must set access token to use this lib")
        dialog?.show()
    }
}
