/*
 * Connects a GraffitiView to its host screen. It passes the view's result, close and price
 * callbacks outward, and keeps the elements from the latest result. Icon loading and SVGA export
 * go to a GraffitiDrawViewController built over the view's draw area. Moving onto the graffiti tab
 * shows the view and starts the icon load; moving away hides the view and resets it. Export uses
 * the cached elements, so it only succeeds after the view has reported a result.
 */
package com.duowan.yylove.graffitikit

import android.view.View
import com.duowan.yylove.graffitikit.entity.GraffitiData
import com.duowan.yylove.svgaexporter.animstrategy.AnimationStrategy
import com.duowan.yylove.svgaexporter.entity.BrushElementInfo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

class GraffitiController(
        private val mGraffitiView: GraffitiView
) {

    private val TAG = "GraffitiController"

    private var mDisposableList = CompositeDisposable()

    private var mIsGraffitiTab = false

    var onGraffitiResult: ((Long, Int) -> Unit)? = null

    var onCloseEvent: (() -> Unit)? = null
    var onCalculatePrice: ((Long, Int) -> Pair<String, String>)? = null

    /**
     * Set only by the view's result callback. It stays null until the first result, and until then
     * generateSvgJson fails with an empty-elements error.
     */
    private var mElements: List<BrushElementInfo>? = null

    private var mGraffitiElementWidth = mGraffitiView.resources.getDimension(R.dimen.yylove_graffiti_element_width).toInt()
    /**
     * Cells are square: the height copies the width read from the dimension resource.
     */
    private var mGraffitiElementHeight = mGraffitiElementWidth


    private val mDrawViewController = GraffitiDrawViewController(mGraffitiView.mGraffitiDrawView)

    init {
        // The pending icon load joins this list, so release() disposes it.
        mDrawViewController.mDisposableList = mDisposableList
        mGraffitiView.onGraffitiResult = { elements, iconId, count ->
            onGraffitiResult?.invoke(iconId, count)
            mElements = elements
        }

        mGraffitiView.onCloseEvent = {
            onCloseEvent?.invoke()
        }

        mGraffitiView.onCalculatePrice = { iconId, count ->
            onCalculatePrice?.invoke(iconId, count)?: Pair("", "")
        }
    }

    fun isGraffitiTab() = mIsGraffitiTab

    fun release() {
        // clear() disposes pending icon loads but keeps the list usable, so later tab switches can
        // still load icons.
        mDisposableList.clear()
    }

    fun resetCanvas() {
        mGraffitiView.reset()
    }

    fun changeGiftTab(isGraffitiTab: Boolean, iconId: Long, iconUrl: String) {
        mIsGraffitiTab = isGraffitiTab

        if (mIsGraffitiTab) {
            mGraffitiView.visibility = View.VISIBLE

            mDrawViewController.setUpGraffitiConfig(iconId, iconUrl, mGraffitiElementWidth, mGraffitiElementHeight)

        } else {
            mGraffitiView.visibility = View.GONE
            mGraffitiView.reset()
        }
    }

    fun generateSvgJson(strategy: AnimationStrategy, iconUrl: String, delAfterUpload: Boolean = true): Observable<GraffitiData> {
        return mDrawViewController.generateSvgJson(mGraffitiView.getViewSize().first.toFloat(),
                mGraffitiView.getViewSize().second.toFloat(), mElements, strategy, iconUrl, delAfterUpload)
    }
}
