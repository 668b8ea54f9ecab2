/*
 * Full-screen graffiti gift panel: it inflates its layout, reads max count, min count and element
 * spacing from XML attributes, and hands them to the drawing view. The drawing view reports its
 * element list through a points-change listener. That listener switches the bottom tips between a
 * notice and a price line, asks onCalculatePrice for the price text, and passes the elements, icon
 * id and count to onGraffitiResult. The close button, the clear button and reset all clear the
 * board and show the center tips again.
 */
package com.duowan.yylove.graffitikit

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.duowan.yylove.graffitikit.draw.GraffitiDrawView
import com.duowan.yylove.graffitikit.draw.IGraffitiDrawView
import com.duowan.yylove.svgaexporter.entity.BrushElementInfo
import com.duowan.yylove.svgaexporter.log.SLog

/**
 * 涂鸦礼物全屏View，包括了工具栏、GraffitiDrawView
 */
class GraffitiView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val TAG = "Graffiti"
    /**
     * Typed as the interface but filled from the layout's GraffitiDrawView in init; outside code
     * can read it but not replace it.
     */
    lateinit var mGraffitiDrawView: IGraffitiDrawView
        private set
    private lateinit var mGraffitiCenterTipsView: View
    private lateinit var mGraffitiBottomTipsView: TextView
    private lateinit var mGraffitiBottomTipsNoticeView: View
    private lateinit var mGraffitiBottomTipsPriceView: View

    /**
     * Called with the elements, the first element's icon id (0 when the board is empty) and the
     * element count; it is not called while the count is between 1 and minCount - 1.
     */
    var onGraffitiResult: ((List<BrushElementInfo>, Long, Int) -> Unit)? = null
    var onCloseEvent: (() -> Unit)? = null
    /**
     * Given the icon id and count, returns two strings that fill the gift tips text; a null
     * callback or a null result leaves the text as it was.
     */
    var onCalculatePrice: ((Long, Int) -> Pair<String, String>)? = null

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.yylove_layout_graffiti, this)
        mGraffitiDrawView = findViewById<GraffitiDrawView>(R.id.graffiti_draw_view)
        mGraffitiCenterTipsView = findViewById(R.id.graffiti_center_tips_view)
        mGraffitiBottomTipsView = findViewById(R.id.graffiti_bottom_tips_tv)
        mGraffitiBottomTipsNoticeView = findViewById(R.id.graffiti_bottom_tips_notice)
        mGraffitiBottomTipsPriceView = findViewById(R.id.graffiti_bottom_tips_price)
        // Attributes missing from XML fall back to the GraffitiConstant defaults; the array is
        // recycled at once because only these three values are kept.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.GraffitiView, defStyleAttr, 0)
        val maxCount = ta.getInt(R.styleable.GraffitiView_gdv_maxCount, GraffitiConstant.defaultMaxCount)
        val minCount = ta.getInt(R.styleable.GraffitiView_gdv_minCount, GraffitiConstant.defaultMinCount)
        val elementSpace = ta.getFloat(R.styleable.GraffitiView_gdv_elementSpace, GraffitiConstant.defaultSpace.toFloat())
        ta.recycle()
        findViewById<View>(R.id.graffiti_close_btn).setOnClickListener {
            SLog.d(TAG, "click close btn 收起礼物栏")
            // The close callback runs before the board is cleared, so it still sees the drawing
            // view in its drawn state.
            onCloseEvent?.invoke()
            resetGraffitiView()
        }
        findViewById<View>(R.id.graffiti_clear_btn).setOnClickListener {
            SLog.d(TAG, "click clear btn 清空画板")
            resetGraffitiView()
        }
        findViewById<View>(R.id.graffiti_bottom_content).setOnClickListener {
            //防止事件穿透
        }
        findViewById<View>(R.id.graffiti_top_titile_container).setOnClickListener {
            //防止事件穿透
        }
        initGraffitiDrawView(maxCount, minCount, elementSpace)
    }

    private fun initGraffitiDrawView(maxCount: Int, minCount: Int, elementSpace: Float) {
        with(mGraffitiDrawView) {
            setOnPointChangeListener(object : IGraffitiDrawView.IPointsChange {
                // Branches on the count; with minCount 3, a count of 0 shows the notice, hides the
                // price and reports (elements, 0, 0); a count of 2 only hides the center tips; a
                // count of 5 formats the price for elements[0].iconId and reports it with count 5.
                override fun onPointsChange(elements: MutableList<BrushElementInfo>) {
                    val size = elements.size
                    if (size <= 0) {
                        //画板为空的情况
                        mGraffitiBottomTipsNoticeView.setVisibility(VISIBLE)
                        mGraffitiBottomTipsPriceView.setVisibility(GONE)
                        // This minCount was read from attributes in init, so later setMinCount
                        // calls change the drawing view but not the number shown here.
                        mGraffitiBottomTipsView.setText(resources.getString(R.string.yylove_graffiti_tips, minCount))
                        onGraffitiResult?.invoke(elements, 0, size)
                    } else if (size in 1..(minCount - 1)) {
                        //中间提示隐藏
                        mGraffitiCenterTipsView.setVisibility(GONE)
                    } else {
                        //显示礼物价格
                        val priceInfo = onCalculatePrice?.invoke(elements[0].iconId, size)
                        priceInfo?.also {
                            mGraffitiBottomTipsView.setText(
                                resources.getString(R.string.yylove_graffiti_gift_tips, size, it.first, it.second)
                            )
                        }
                        onGraffitiResult?.invoke(elements, elements[0].iconId, size)
                        mGraffitiBottomTipsNoticeView.setVisibility(View.GONE)
                        mGraffitiBottomTipsPriceView.setVisibility(View.VISIBLE)
                    }
                }

                // This parameter shadows the attribute value, so the toast shows the limit that
                // the drawing view passes in.
                override fun onToastMaxCount(maxCount: Int) {
                    Toast.makeText(context, "涂鸦礼物最多发送${maxCount}个", Toast.LENGTH_SHORT).show()
                }
            })
            setMaxCount(maxCount)
            setMinCount(minCount)
            setElementsSpace(elementSpace)
        }
    }

    private fun resetGraffitiView() {
        mGraffitiDrawView.clear()
        mGraffitiCenterTipsView.setVisibility(View.VISIBLE)
    }

    fun getViewSize(): Pair<Int, Int> {
        val value = mGraffitiDrawView.getViewSize()
        SLog.d(TAG, "width:${value.first}, height:${value.second}")
        return value
    }

    fun setGraffitiElement(iconId: Long, bitmap: Bitmap) {
        SLog.d(TAG, "setGraffitiElement")
        // A different icon clears the board and brings back the center tips before the new bitmap
        // is set; the same icon keeps what is already drawn.
        if (!mGraffitiDrawView.isSameIcon(iconId)) {
            resetGraffitiView()
        }
        mGraffitiDrawView.setGraffitiElement(iconId, bitmap)
    }

    /**
     * These setters forward straight to the drawing view and do not update the tips text.
     */
    fun setMaxCount(maxCount: Int) {
        mGraffitiDrawView.setMaxCount(maxCount)
    }

    fun setMinCount(minCount: Int) {
        mGraffitiDrawView.setMinCount(minCount)
    }

    fun setElementsSpace(space: Float) {
        mGraffitiDrawView.setElementsSpace(space)
    }

    fun reset() {
        resetGraffitiView()
    }
}
