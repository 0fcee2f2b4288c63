/*
 * Turns accelerometer readings into shake callbacks. start registers this detector for the default
 * accelerometer at UI rate, and each reading whose magnitude, measured in multiples of gravity,
 * exceeds the threshold calls the listener with the stored activity. Each such reading calls it on
 * its own, so one hard shake can call it several times.
 */
package am.appwise.reportingtool.utils

import am.appwise.reportingtool.listeners.OnShakeListener
import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

// Calls the listener on a shake: an acceleration well above gravity, which handling doesn't reach.
class ShakeDetector(private val activity: Activity, private val listener: OnShakeListener) :
    SensorEventListener {

    companion object {
        /**
         * Measured in g: a phone at rest reads about 1, so passing 2.7 needs a firm jolt.
         */
        private const val SHAKE_THRESHOLD_GRAVITY = 2.7f
    }

    fun start(sensorManager: SensorManager) {
        // On a device without an accelerometer this is null, registerListener then returns false,
        // and no reading ever arrives.
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0] / SensorManager.GRAVITY_EARTH
        val y = event.values[1] / SensorManager.GRAVITY_EARTH
        val z = event.values[2] / SensorManager.GRAVITY_EARTH
        // E.g. values (0, 4g, 0) give a magnitude of 4.0, which is over 2.7 and fires; (0, 1.5g,
        // 0) give 1.5 and do not fire.
        if (sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_GRAVITY) listener.onShake(activity)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
