/*
 * Formats phone numbers, scaled integer velocities and millisecond times as display strings.
 */
package com.draronia.baseballking.util

import java.text.SimpleDateFormat

object StringUtils {
    // Masks the middle digits of the phone number
    fun getReplacedPhoneNumber(phoneNumber: String): String {
        // A 10-character number has indices 4–5 masked and any other length has indices 4–6
        // masked; for example, 01012345678 becomes 0101***5678.
        return if (phoneNumber.length == 10) {
            phoneNumber.replaceRange(4..5, "**")
        } else {
            phoneNumber.replaceRange(4..6, "***")
        }
    }

    fun getReplacedVelocity(velocity: Int): String {
        // Divides by 10000 and rounds to one decimal using the default locale; for example,
        // 1234567 becomes 123.5.
        return String.format("%.1f", velocity.toFloat() / 10000)
    }

    fun convertSystemTime(time: Long): String {
        // SimpleDateFormat created with only a pattern uses the device's default time zone and
        // locale.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)
    }

    fun convertDate(time: Long): String {
        return SimpleDateFormat("yyyy-MM-dd").format(time)
    }

    fun convertRemainingTime(remainingTime: Long): String {
        // Splits milliseconds into whole days plus the parts below a day; for example, 90061000 ms
        // gives 1일 1시간 1분 1초.
        val seconds = remainingTime / 1000 % 60
        val minutes = remainingTime / 1000 / 60 % 60
        val hours = remainingTime / 1000 / 3600 % 24
        val days = remainingTime / 1000 / 3600 / 24

        return when {
            // The hour part is dropped when it is zero, while minutes and seconds always appear,
            // even as 0.
            days == 0L -> {
                if (hours == 0L) {
                    "${minutes}분 ${seconds}초"
                } else {
                    "${hours}시간 ${minutes}분 ${seconds}초"
                }
            }
            else -> {
                if (hours == 0L) {
                    "${days}일 ${minutes}분 ${seconds}초"
                } else {
                    "${days}일 ${hours}시간 ${minutes}분 ${seconds}초"
                }
            }
        }
    }
}
