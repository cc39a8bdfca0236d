package com.obraro.legendsofraavana

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.jme3.app.Application
import com.jme3.app.LegacyApplication
import com.jme3.system.AppSettings
import com.jme3.system.JmeContext

/**
 * The view that hosts the game's jME application on the gameplay screen.
 * Stand-in for the GL surface: jme3-android's surface is not to be had here and a renderer is not
 * rebuilt, so the application runs on jME's headless context (jme3-desktop's NullContext with its
 * NullRenderer); the settings given to this view go to the application's AppSettings.
 */
class JmeSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    enum class DestructionPolicy { DESTROY_WHEN_FINISH, KEEP_WHEN_FINISH }

    fun interface OnRendererCompleted {
        fun onRenderCompletion(application: Application, appSettings: AppSettings)
    }

    var legacyApplication: LegacyApplication? = null
    private val appSettings = AppSettings(true)
    private var destructionPolicy = DestructionPolicy.DESTROY_WHEN_FINISH
    private var onRendererCompleted: OnRendererCompleted? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setEglBitsPerPixel(bitsPerPixel: Int) = appSettings.setBitsPerPixel(bitsPerPixel)
    fun setEglAlphaBits(alphaBits: Int) = appSettings.setAlphaBits(alphaBits)
    fun setEglDepthBits(depthBits: Int) = appSettings.setDepthBits(depthBits)
    fun setEglSamples(samples: Int) = appSettings.setSamples(samples)
    fun setEglStencilBits(stencilBits: Int) = appSettings.setStencilBits(stencilBits)
    fun setFrameRate(frameRate: Int) = appSettings.setFrameRate(frameRate)
    fun setUseJoyStickEvents(useJoysticks: Boolean) = appSettings.setUseJoysticks(useJoysticks)
    /** The headless stand-in shows no error dialog and takes no key events: nothing to set. */
    fun setShowErrorDialog(showErrorDialog: Boolean) {}
    fun setExitOnEscPressed(exitOnEscPressed: Boolean) {}
    fun setDestructionPolicy(destructionPolicy: DestructionPolicy) { this.destructionPolicy = destructionPolicy }
    fun setOnRendererCompleted(onRendererCompleted: OnRendererCompleted) { this.onRendererCompleted = onRendererCompleted }

    /** Starts the application after [delayMillis]; the completion callback comes on the UI thread after its first update. */
    fun startRenderer(delayMillis: Int) {
        handler.postDelayed({
            val application = legacyApplication ?: return@postDelayed
            appSettings.width = layoutParams?.width?.takeIf { it > 0 } ?: width.coerceAtLeast(1)
            appSettings.height = layoutParams?.height?.takeIf { it > 0 } ?: height.coerceAtLeast(1)
            appSettings.audioRenderer = null
            application.setSettings(appSettings)
            application.enqueue {
                handler.post { onRendererCompleted?.onRenderCompletion(application, appSettings) }
            }
            application.start(JmeContext.Type.Headless)
        }, delayMillis.toLong())
    }

    fun gainFocus() {
        requestFocus()
        legacyApplication?.takeIf { it.context != null }?.gainFocus()
    }

    fun destroy() {
        if (destructionPolicy == DestructionPolicy.DESTROY_WHEN_FINISH) {
            legacyApplication?.stop()
            legacyApplication = null
        }
    }
}
