// A plain stand-in for Google Mobile Ads, which no registry here serves. An ad service is not
// rebuilt: it has only the members that MainActivity calls, shows no ads and never fails to load.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, appId: String) {}

    fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdSize private constructor() {
    companion object {
        val BANNER = AdSize()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

/** A banner that shows nothing; every load succeeds. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener = AdListener()

    fun loadAd(request: AdRequest) = adListener.onAdLoaded()
}

/** Loads a blank ad; show() opens it and, as there is nothing to show, closes it at once. */
class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener = AdListener()
    var isLoaded = false
        private set

    /**
     * The Google Mobile Ads InterstitialAd loads over the network and reports later; this one
     * marks itself loaded and calls onAdLoaded before returning.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
        adListener.onAdLoaded()
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener.onAdOpened()
        adListener.onAdClosed()
    }
}
