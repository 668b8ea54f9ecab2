/*
 * Shared numeric defaults for the graffiti kit: a per-display cell maximum, a minimum send count,
 * and a spacing value.
 */
package com.duowan.yylove.graffitikit

object GraffitiConstant {

    /**
     * 每次显示的最大格子数
     */
    const val defaultMaxCount = 100

    /**
     * 每次最小放送格子数
     */
    const val defaultMinCount = 10


    const val defaultSpace = 0.5

}
