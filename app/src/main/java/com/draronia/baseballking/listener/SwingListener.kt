/*
 * Callback that receives a finished swing's speed figure and distance.
 */
package com.draronia.baseballking.listener

interface SwingListener {
    fun onResulted(velocity: Int, distance: Float)
}
