/*
 * Arithmetic on optional numbers. Sums and maxima return the other operand when one side is null,
 * and they return null only when both sides are null. Subtraction counts a null right-hand side as
 * zero. Multiplication and division pass null through. Each function is a standalone extension and
 * keeps no state.
 */
package com.sendbird.calls.internal.util

import java.math.BigInteger

/*
 * Null-tolerant arithmetic for stats: a missing value adds nothing (null + x = x) and a missing
 * previous total counts as zero.
 */
internal fun Int?.safePlus(other: Int?): Int? = if (this == null) other else if (other == null) this else this + other
/**
 * The Long form follows the same rule: null.safePlus(5L) is 5, 3L.safePlus(null) is 3, and
 * null.safePlus(null) is null.
 */
internal fun Long?.safePlus(other: Long?): Long? = if (this == null) other else if (other == null) this else this + other
internal fun Double?.safePlus(other: Double?): Double? = if (this == null) other else if (other == null) this else this + other
internal fun BigInteger?.safePlus(other: BigInteger?): BigInteger? = if (this == null) other else if (other == null) this else this + other

/**
 * safeMax uses the same null rule as safePlus: null.safeMax(3) is 3, 5.safeMax(3) is 5, and
 * null.safeMax(null) is null.
 */
internal fun Int?.safeMax(other: Int?): Int? = if (this == null) other else if (other == null) this else maxOf(this, other)
internal fun Long?.safeMax(other: Long?): Long? = if (this == null) other else if (other == null) this else maxOf(this, other)
internal fun Double?.safeMax(other: Double?): Double? = if (this == null) other else if (other == null) this else maxOf(this, other)
internal fun BigInteger?.safeMax(other: BigInteger?): BigInteger? = if (this == null) other else if (other == null) this else maxOf(this, other)

/**
 * The receiver is non-null, so the result is never null in practice: 10.safeMinus(null) is 10 and
 * 10.safeMinus(4) is 6.
 */
internal fun Int.safeMinus(other: Int?): Int? = this - (other ?: 0)
internal fun Long.safeMinus(other: Long?): Long? = this - (other ?: 0L)

/**
 * A null value stays null; otherwise 7.safeTimes(3) is 21. In the Long form, n is widened to Long
 * before multiplying.
 */
internal fun Int?.safeTimes(n: Int): Int? = this?.let { it * n }
internal fun Long?.safeTimes(n: Int): Long? = this?.let { it * n }

/**
 * Integer division; null when the value is null or [n] is 0.
 */
internal fun Int?.safeDivide(n: Int): Int? = if (this == null || n == 0) null else this / n
/**
 * Division truncates toward zero, so 7L.safeDivide(2) is 3 and -7L.safeDivide(2) is -3.
 */
internal fun Long?.safeDivide(n: Int): Long? = if (this == null || n == 0) null else this / n
