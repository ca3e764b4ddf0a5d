// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtils {

    /** True when both instants fall on the same local day. Null or 0 gives false. Takes ms or s. */
    @JvmStatic
    fun IsOneDay(a: Long?, b: Long?): Boolean {
        if (a == null || b == null || a == 0L || b == 0L) return false
        val c1 = Calendar.getInstance().apply { timeInMillis = toMillis(a) }
        val c2 = Calendar.getInstance().apply { timeInMillis = toMillis(b) }
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
            c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
    }

    // Server times are Unix seconds, local ones ms: below 1e11 it must be seconds.
    private fun toMillis(t: Long): Long = if (t < 100_000_000_000L) t * 1000 else t

    /** 1 when the session (start, in s) has not begun at now (in s), else 0. */
    @JvmStatic
    fun isRushing(now: Long, start: Long): Int = if (now < start) 1 else 0

    /** Local wall-clock time of an epoch ms as "HH:mm". */
    @JvmStatic
    fun timeToHHmm(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    /** A duration in ms as "HH:mm:ss". */
    @JvmStatic
    fun secondToHHmmss(ms: Long): String {
        val s = ms / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
    }
}
