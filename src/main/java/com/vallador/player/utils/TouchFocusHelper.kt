package com.vallador.player.utils

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

fun View.setupFocusScale(
    scale: Float = 1.07f,
    @Suppress("UNUSED_PARAMETER") focusElevationDp: Float = 22f,
    onFocusChanged: ((Boolean) -> Unit)? = null,
) {
    isFocusable = true
    isFocusableInTouchMode = true
    setOnFocusChangeListener { v, hasFocus ->
        val focusedScale = scale.coerceAtMost(1.035f)
        // Cancelling first stops a running animation from overriding the scale set here.
        v.animate().cancel()
        v.clearAnimation()
        v.scaleX = if (hasFocus) focusedScale else 1f
        v.scaleY = if (hasFocus) focusedScale else 1f
        v.alpha = 1f
        // Elevation, translationZ and the state list animator are cleared so focus shows only as
        // scale, never as a shadow.
        v.elevation = 0f
        v.translationZ = 0f
        v.stateListAnimator = null
        // The parent is redrawn too, since the scaled view can draw past its own bounds.
        v.invalidate()
        (v.parent as? View)?.invalidate()

        onFocusChanged?.invoke(hasFocus)
    }
}

/**
 * Attaches a touch listener that routes short, unmoved taps to [View.performClick]
 * and requests focus on touch down. Presses held for the long-press timeout or
 * longer do not click.
 *
 * @param consumePlainTaps Value the listener returns for touch events it does not
 *   consume itself; set to true to keep touches from reaching views underneath.
 */
fun View.setupLongPressTouch(consumePlainTaps: Boolean = false) {
    var downX = 0f
    var downY = 0f
    var downTime = 0L
    var moved = false
    var temporarilyDisabledTouchLongClick = false
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    val longPressDuration = ViewConfiguration.getLongPressTimeout().toLong()

    setOnTouchListener { v, event ->
        var consumed = consumePlainTaps
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                ClickDebouncer.record(event)
                downX = event.x
                downY = event.y
                downTime = event.eventTime
                moved = false
                // Touchscreen long-press is disabled for this gesture and restored on up/cancel
                temporarilyDisabledTouchLongClick = v.isLongClickable && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
                if (temporarilyDisabledTouchLongClick) v.isLongClickable = false

                // Focus is taken on touch so the focus scale also appears for touch input.
                if (!v.hasFocus()) {
                    v.isFocusable = true
                    v.isFocusableInTouchMode = true
                    v.requestFocusFromTouch()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Once past the slop, moved stays true for the rest of the gesture, so returning
                // to the start point does not click.
                if (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop) {
                    moved = true
                }
            }

            MotionEvent.ACTION_UP -> {
                val elapsed = event.eventTime - downTime
                if (temporarilyDisabledTouchLongClick) {
                    v.isLongClickable = true
                    temporarilyDisabledTouchLongClick = false
                }

                if (!moved) {
                    // A press lasting exactly the long-press timeout or longer does not click.
                    if (elapsed < longPressDuration && v.isEnabled && v.isClickable) {
                        v.performClick()
                    }
                }
                // The view's own onTouchEvent gets a cancel in place of every up, so it clears its
                // pressed state and never clicks itself, neither a tap nor a held or moved press.
                val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                v.onTouchEvent(cancel)
                cancel.recycle()
                consumed = true
            }

            MotionEvent.ACTION_CANCEL -> {
                if (temporarilyDisabledTouchLongClick) {
                    v.isLongClickable = true
                    temporarilyDisabledTouchLongClick = false
                }
                moved = false
            }
        }
        // On other events the view's own onTouchEvent also runs unless consumePlainTaps is true.
        consumed
    }
}

/** Non-extension form of [View.setupFocusScale]. */
fun setupFocusScale(view: View, scale: Float = 1.07f, focusElevationDp: Float = 22f) =
    view.setupFocusScale(scale, focusElevationDp)

/** Non-extension form of [View.setupLongPressTouch]. */
fun setupLongPressTouch(view: View) = view.setupLongPressTouch()

/** Object form of the helpers above. */
object TouchFocusHelper {
    fun setupFocusScale(
        view: View,
        scaleFocused: Float = 1.07f,
        elevationFocused: Float = 22f,
        onFocusChanged: ((Boolean) -> Unit)? = null,
    ) = view.setupFocusScale(scaleFocused, elevationFocused, onFocusChanged)

    fun setupLongPressTouch(view: View) = view.setupLongPressTouch()

    /** Focus scale plus touch handling, with the defaults of both. */
    fun setupTouchFocus(view: View) {
        view.setupFocusScale()
        view.setupLongPressTouch()
    }
}
