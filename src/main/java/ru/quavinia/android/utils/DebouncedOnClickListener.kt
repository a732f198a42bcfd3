package ru.quavinia.android.utils

import android.view.View
import kotlin.math.abs

abstract class DebouncedOnClickListener
/**
 * @param debounceIntervalMs The minimum allowed time between clicks - any click sooner than this after a previous click will be rejected
 */(private val debounceIntervalMs: Long) : View.OnClickListener {
    // Zero makes the first interval the full epoch time, so the first click passes.
    private var lastClickTime: Long = 0
    override fun onClick(clickedView: View) {
        val previousClickTime = lastClickTime
        // Updated even for rejected clicks: with 500 ms, clicks 300 ms apart are all rejected
        // after the first.
        lastClickTime = System.currentTimeMillis()
        val clickInterval = abs(lastClickTime - previousClickTime)

        // Perform the onClick if 1) This is the first click or 2) is valid
        // noinspection StatementWithEmptyBody
        if (clickInterval > debounceIntervalMs) onDebouncedClick(clickedView) else {
            // Ignored
        }
    }

    abstract fun onDebouncedClick(clickedView: View?)
}
