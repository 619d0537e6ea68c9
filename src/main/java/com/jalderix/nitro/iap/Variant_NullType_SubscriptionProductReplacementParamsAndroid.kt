/*
 * Holds either a NullType or a SubscriptionProductReplacementParamsAndroid as one of two sealed
 * subclasses, so one value can carry either case. The companion's create overloads pick the
 * subclass from the argument's compile-time type. isFirst/isSecond, the asXOrNull accessors and
 * match read the case back.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

@DoNotStrip
public sealed class Variant_NullType_SubscriptionProductReplacementParamsAndroid {
@DoNotStrip
public data class First(@DoNotStrip public val value: NullType) : Variant_NullType_SubscriptionProductReplacementParamsAndroid()
@DoNotStrip
public data class Second(@DoNotStrip public val value: SubscriptionProductReplacementParamsAndroid) : Variant_NullType_SubscriptionProductReplacementParamsAndroid()

public val isFirst: Boolean
get() = this is First
public val isSecond: Boolean
get() = this is Second

/**
 * Returns null when the variant is Second, and likewise the next accessor for First.
 */
public fun asFirstOrNull(): NullType? = (this as? First)?.value
public fun asSecondOrNull(): SubscriptionProductReplacementParamsAndroid? = (this as? Second)?.value

/**
 * The when is exhaustive over the sealed subclasses, so exactly one lambda runs and its result is
 * returned.
 */
public inline fun <R> match(first: (NullType) -> R, second: (SubscriptionProductReplacementParamsAndroid) -> R): R = when (this) {
is First -> first(this.value)
is Second -> second(this.value)
}

public companion object {
@JvmStatic
@DoNotStrip
public fun create(value: NullType): Variant_NullType_SubscriptionProductReplacementParamsAndroid = First(value)
@JvmStatic
@DoNotStrip
public fun create(value: SubscriptionProductReplacementParamsAndroid): Variant_NullType_SubscriptionProductReplacementParamsAndroid = Second(value)
}
}
