/*
 * Hosts the report screen. The companion's start writes the screenshot to a cache file and
 * launches this activity with the report flag and the caller's activity name. onCreate reads those
 * back, decodes the file and adds a SendFeedbackFragment built from them. The send button belongs
 * to the activity's layout, so its clicks go to whichever OnSendClickListener was registered last;
 * until one is, taps do nothing.
 */
package am.appwise.reportingtool.view.activity

import am.appwise.reportingtool.R
import am.appwise.reportingtool.view.fragment.SendFeedbackFragment
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import java.io.File
import java.io.FileOutputStream

class ReportBugActivity : AppCompatActivity() {

    // True for a bug report, false for feedback.
    var report = false
        /**
         * Only onCreate writes it, from the REPORT extra, which defaults to false when absent.
         */
        private set

    private var onSendClickListener: OnSendClickListener? = null

    companion object {
        private const val REPORT = "report"
        private const val ACTIVITY_NAME = "activityName"
        private const val SCREENSHOT = "screenshot.png"

        // The screenshot goes through a file: a full screen's bitmap is too large for an Intent.
        fun start(activity: Activity, screenshot: Bitmap, report: Boolean, activityName: String?) {
            // The same cache file is overwritten on each call, so only the latest screenshot
            // survives; PNG is lossless and ignores the quality argument.
            FileOutputStream(File(activity.cacheDir, SCREENSHOT)).use {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            val intent = Intent(activity, ReportBugActivity::class.java)
            activity.startActivity(intent.putExtra(REPORT, report).putExtra(ACTIVITY_NAME, activityName))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_bug)
        report = intent.getBooleanExtra(REPORT, false)
        // The listener is read at click time, so one registered after this line still receives the
        // clicks.
        findViewById<View>(R.id.send).setOnClickListener { onSendClickListener?.onSendClick() }

        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // decodeFile returns null if the file is missing or can't be decoded, and that null is
            // passed on to the fragment.
            val screenshot = BitmapFactory.decodeFile(File(cacheDir, SCREENSHOT).path)
            // A null activity name, which start accepts, becomes "".
            val activityName = intent.getStringExtra(ACTIVITY_NAME) ?: ""
            supportFragmentManager.beginTransaction()
                .add(R.id.container, SendFeedbackFragment.newInstance(screenshot, activityName))
                .commit()
        }
    }

    fun setOnSendClickListener(listener: OnSendClickListener) {
        onSendClickListener = listener
    }

    interface OnSendClickListener {
        fun onSendClick()
    }
}
