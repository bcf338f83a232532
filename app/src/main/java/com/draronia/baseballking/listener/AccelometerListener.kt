/*
 * Turns accelerometer events into one swing result for a SwingListener. Events count only after
 * accuracy is reported high and while start is true. A reading of at least 13 opens a swing, and
 * each later event adds time-weighted acceleration to velocity. The swing closes when acceleration
 * drops to 5 or less, or when the estimated distance passes 1.3.
 */
package com.draronia.baseballking.listener

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import java.util.Locale

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * AccelometerListener
 * 가속도 측정 센서 Listener
 */

class AccelometerListener : SensorEventListener {

    private val alpha = 0.8f
    private val accelData = floatArrayOf(0f, 0f, 0f)
    /**
     * This is 1 only after the latest accuracy report was HIGH. It starts at 0, so no event is
     * processed before such a report arrives.
     */
    private var condition = 0

    private var timeStamp: Long = 0
    private var startTimeStamp: Long = 0
    private val msToS = 0.001f //1000 ms = 1초

    private var dt = 0f
    private var velocity = 0f
    var start = false
    private var progress = false
    var listener: SwingListener? = null


    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        sensor?.let {
            when (accuracy) {
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> condition = 1
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> condition = 0
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> condition = 0
                SensorManager.SENSOR_STATUS_UNRELIABLE -> condition = 0
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (condition != 1) {
            return
        }
        // Each axis is only scaled by 0.2 and no earlier reading is kept. The magnitude is
        // therefore a fifth of the raw one, so reaching 13 needs a raw magnitude near 65.
        accelData[0] = (1 - alpha) * event.values[0]
        accelData[1] = (1 - alpha) * event.values[1]
        accelData[2] = (1 - alpha) * event.values[2]

        val a = kotlin.math.abs(sqrt(accelData[0].pow(2) + accelData[1].pow(2) + accelData[2].pow(2)))

        // The value is rounded to two decimals. Locale.US keeps the decimal point a dot, so
        // toFloat can parse the result.
        val acceleration = String.format(Locale.US, "%.2f", a).toFloat()


        if (start) {
            if (!progress && acceleration >= 13) {
                progress = true
                startTimeStamp = System.currentTimeMillis()
                timeStamp = System.currentTimeMillis()
            }

            if (progress) {
                dt = (System.currentTimeMillis() - timeStamp) * msToS
                timeStamp = System.currentTimeMillis()
                if (dt != 0f) {
                    val velocityIncrement = String.format(Locale.US, "%.2f", dt * acceleration).toFloat()
                    // Steps above 1 are dropped. For example, 0.1 s at 15 gives 1.5 and adds
                    // nothing, while 0.02 s at 20 adds 0.4.
                    if (velocityIncrement <= 1f) {
                        velocity += velocityIncrement
                    }
                }
            }

            val elapsedTime = (System.currentTimeMillis() - startTimeStamp) * msToS
            val distance = String.format(Locale.US, "%.2f", velocity * elapsedTime).toFloat()
            if (progress && acceleration <= 5 || (progress && distance > 1.3f)) {
                progress = false
                // Reports only once: the listener is cleared afterwards, so a new one must be set
                // for the next swing, which starts again from velocity 0. For example, velocity 0.5
                // gives 0.5 × 0.6 × 3.6 × 10000 = 10800.
                listener?.onResulted( (velocity * (1.2f * velocity) * 3.6f *10000).toInt(), distance)
                listener = null
                velocity = 0f
            }
        }

    }


}
