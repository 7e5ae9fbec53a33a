/*
 * Runs an action once, on the UI thread, the first time a SurfaceView has a valid surface with a
 * nonzero size. The callback and fireOnce share the fired flag and the callback reference.
 * Whichever surface event passes the check first sets the flag and unregisters the callback, so
 * later events do nothing.
 */
package com.vallador.player.ui.player

import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.jvm.internal.Ref

class AttachVlcWhenSurfaceReadyCallback(
    private val surface: SurfaceView,
    private val fired: Ref.BooleanRef,
    private val callback: Ref.ObjectRef<SurfaceHolder.Callback?>,
    private val action: () -> Unit
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        surface.post { fireOnce(fired, callback, surface, action) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surface.post { fireOnce(fired, callback, surface, action) }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        callback.element?.let {
            try { surface.holder.removeCallback(it) } catch (_: Exception) {}
        }
    }
}

/** The check of PlayerActivity.attachVlcWhenSurfaceReady's local fireOnce, over the shared references. */
private fun fireOnce(fired: Ref.BooleanRef, callback: Ref.ObjectRef<SurfaceHolder.Callback?>, surface: SurfaceView, action: () -> Unit) {
    // Returns on a repeat call, or while the surface is invalid or zero-sized. Each surfaceChanged
    // posts another check, so a zero size now can still fire later.
    if (fired.element || surface.holder.surface?.isValid != true || surface.width <= 0 || surface.height <= 0) return
    fired.element = true
    callback.element?.let { try { surface.holder.removeCallback(it) } catch (_: Exception) {} }
    surface.post { action() }
}
