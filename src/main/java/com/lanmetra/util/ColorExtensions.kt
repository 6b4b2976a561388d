package com.lanmetra.util

import android.graphics.Color
import java.util.Locale
import kotlin.math.roundToInt

/** The colour as "#AARRGGBB", which Color.parseColor turns back into the same Int. */
fun Int.unbox(): String = String.format(Locale.ROOT, "#%08X", this)

/** True when both are the same colour (alpha included). */
fun Int.equalsColor(other: Int): Boolean = this == other

/**
 * Throws IllegalArgumentException for text it cannot read; ColorUtil.isValidColor checks first.
 */
fun parseColor(color: String): Int = Color.parseColor(color)

/** The colour with its alpha replaced by alpha (0..1). */
fun Int.withAlpha(alpha: Float): Int {
    // Example: 0.5 gives 128 (127.5 rounded up); alpha outside 0..1 is clamped first.
    val a = (alpha.coerceIn(0f, 1f) * 255).roundToInt()
    // The mask clears the old alpha byte before the new one is shifted into the top eight bits.
    return (this and 0x00FFFFFF) or (a shl 24)
}
