/*
 * Immutable record pairing an icon id and amount with a graffiti URL.
 */
package com.duowan.yylove.graffitikit.entity

import android.support.annotation.Keep

@Keep
class GraffitiData(val iconId: Long, val amount: Int, val graffitiUrl: String)
