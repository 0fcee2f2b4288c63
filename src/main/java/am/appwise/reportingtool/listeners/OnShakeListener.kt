/*
 * Declares the callback that ShakeDetector calls, with its stored activity, on each reading over
 * its threshold.
 */
package am.appwise.reportingtool.listeners

import android.app.Activity

interface OnShakeListener {
    fun onShake(activity: Activity?)
}
