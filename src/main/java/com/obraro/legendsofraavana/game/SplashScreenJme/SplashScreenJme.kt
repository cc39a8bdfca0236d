/*
 * Builds a full-screen splash layout with a stretched image and a centered progress indicator on
 * top of it. createSplash assembles the views held in fields, notifies the optional listener, and
 * returns the layout for the caller to attach. removeSplashScreen and removeProgressBar later
 * detach pieces, and both do nothing when no container was given. A listener must be set before
 * createSplash runs to be notified.
 */
package com.obraro.legendsofraavana.game.SplashScreenJme

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.RelativeLayout.LayoutParams

import com.obraro.legendsofraavana.R

class SplashScreenJme(private val containerView: ViewGroup?, val appContext: Context) {
    /**
     * The three views are created once per instance, so createSplash should run once; a second
     * call would add the same children again and Android throws when a view already has a parent.
     */
    private val splashScreen: RelativeLayout = RelativeLayout(appContext)
    private val progressBar: ProgressBar = ProgressBar(appContext)
    private val image: ImageView = ImageView(appContext)
    var onSplashScreenDisplayed: OnSplashScreenDisplayed? = null
    fun createSplash(): RelativeLayout {
        appContext.getResources().getDisplayMetrics()
        val relativeParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        splashScreen.setLayoutParams(relativeParams)

        image.setLayoutParams(RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT))
        image.setImageResource(R.drawable.home_page)
        image.setScaleType(ImageView.ScaleType.FIT_XY)
        // The image is added before the progress bar, so the bar draws over it.
        splashScreen.addView(image)

        val progressBarParams = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBar.setLayoutParams(progressBarParams)
        progressBar.setProgress(60)
        progressBar.setMax(100)
        splashScreen.addView(progressBar)

        // The listener fires before the layout is returned, so at this point the caller has not
        // attached it yet.
        onSplashScreenDisplayed?.onSplashed(this)
        return splashScreen
    }

    fun removeSplashScreen() {
        containerView?.removeView(splashScreen)
    }

    fun removeProgressBar() {
        // The bar is removed from the splash layout, not the container; the container is only a
        // guard, so with a null container nothing is removed.
        containerView?.let { splashScreen.removeView(progressBar) }
    }

    fun setSplashScreenDisplayed(onSplashScreenDisplayed: OnSplashScreenDisplayed) {
        this.onSplashScreenDisplayed = onSplashScreenDisplayed
    }

    interface OnSplashScreenDisplayed {
        fun onSplashed(splashScreen: SplashScreenJme?)
    }
}
