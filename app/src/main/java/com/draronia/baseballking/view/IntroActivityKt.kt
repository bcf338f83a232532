@file:JvmName("IntroActivityKt")

package com.draronia.baseballking.view

/**
 * The two codes must differ so onActivityResult can tell login results from update results.
 */
const val APP_REQUEST_CODE = 99
const val UPDATE_REQUEST_CODE = 100
