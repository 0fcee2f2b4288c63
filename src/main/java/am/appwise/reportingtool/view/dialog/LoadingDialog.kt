/*
 * A plain Dialog whose only content is an indeterminate spinning ProgressBar.
 */
package am.appwise.reportingtool.view.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

class LoadingDialog(activity: Activity) : Dialog(activity) {

    init {
        setContentView(ProgressBar(activity))
    }
}
