/*
 * Groups static overloads named m, each forwarding to exactly one platform call: a constructor, a
 * field assignment or a getter. They add no checks and hold no state, and callers choose an
 * overload by argument types.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.hardware.camera2.params.OutputConfiguration
import android.media.MediaMuxer
import android.util.Size
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import java.io.FileDescriptor
import java.io.IOException

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    /**
     * Takes no arguments and does nothing; m$1 below is equally empty, and its separate name keeps
     * the two signatures from clashing.
     */
    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(
        params: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int
    ) {
        // Writes the caller's value straight through without validating it.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun m(
        intent: Intent
    ): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun m(
        context: Context,
        id: String
    ): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun m(
        surfaceSize: Size,
        surfaceType: Class<*>
    ): OutputConfiguration {
        return OutputConfiguration(surfaceSize, surfaceType)
    }

    @JvmStatic
    fun m(
        config: Configuration,
        colorMode: Int
    ) {
        config.colorMode = colorMode
    }

    @JvmStatic
    fun `m$1`() {
    }

    /**
     * The MediaMuxer constructor's IOException reaches the caller unchanged.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun m(
        out: FileDescriptor,
        format: Int
    ): MediaMuxer {
        return MediaMuxer(out, format)
    }

    @JvmStatic
    fun m(
        componentDialog: ComponentDialog
    ): OnBackInvokedDispatcher {
        // Reads the dispatcher from the given dialog on each call; nothing is cached here.
        return componentDialog.onBackInvokedDispatcher
    }
}
