/*
 * Shows a menu dialog over a host activity with four actions: report a bug, send feedback, turn
 * off shake detection, or compose an email. The bug and feedback actions screenshot the activity's
 * root view and pass it to ReportBugActivity with a flag and the activity's class name, then
 * dismiss. Turning off shake hides its row and notifies the optional disableShake listener.
 * setHideShake looks up views in the layout set in onCreate, so it relies on that layout being in
 * place.
 */
package am.appwise.reportingtool.view.dialog

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import am.appwise.reportingtool.listeners.DisableShakeCallback
import am.appwise.reportingtool.utils.screenshot
import am.appwise.reportingtool.view.activity.ReportBugActivity
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

class ReportingDialog(private val activity: Activity) : Dialog(activity) {

    /**
     * Optional listener; when null, the shake action still hides its row and dismisses but tells
     * no one.
     */
    var disableShake: DisableShakeCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_reporting)
        // Makes the window background transparent so only the layout's own drawing shows.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        findViewById<ImageView>(R.id.header)
                .setColorFilter(ReportingTool.colorAccent)

        findViewById<View>(R.id.bug).setOnClickListener { reportABug() }
        findViewById<View>(R.id.feedback).setOnClickListener { sendFeedback() }
        findViewById<View>(R.id.shake).setOnClickListener { disableShake() }
        findViewById<View>(R.id.logo).setOnClickListener { sendEmailToAppwise() }
    }

    private fun reportABug() {
        // Reads the activity's root view, not this dialog's own window, so the image shows the
        // screen under the dialog.
        val screenshot = screenshot(activity.window.decorView.rootView)
        // The boolean is true here for a bug report; sendFeedback passes false.
        ReportBugActivity.start(activity, screenshot, true, activity.javaClass.canonicalName)
        dismiss()
    }

    private fun sendFeedback() {
        val screenshot = screenshot(activity.window.decorView.rootView)
        ReportBugActivity.start(activity, screenshot, false, activity.javaClass.canonicalName)
        dismiss()
    }

    private fun disableShake() {
        val shakeRow = findViewById<LinearLayout>(R.id.shake)
        shakeRow.visibility = View.GONE
        dismiss()
        // The listener is called only after the dialog is dismissed.
        disableShake?.disableShake()
    }

    fun setHideShake(hide: Boolean) {
        if (hide) {
            val shakeRow = findViewById<LinearLayout>(R.id.shake)
            shakeRow.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.shake).visibility = View.GONE
        }
    }

    private fun sendEmailToAppwise() {
        val sendEmailIntent = Intent(Intent.ACTION_SENDTO)
        sendEmailIntent.type = "text/plain"
        sendEmailIntent.data = Uri.parse("mailto:")
        sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reporting tool")
        activity.startActivity(sendEmailIntent)
    }
}
