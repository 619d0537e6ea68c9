/*
 * Wraps either a NullType or a WinBackOfferInputIOS in one sealed type with two cases. Callers
 * build it through the companion's create overloads and inspect it through the is/as accessors or
 * match.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

@DoNotStrip
public sealed class Variant_NullType_WinBackOfferInputIOS {
@DoNotStrip
public data class First(@DoNotStrip public val value: NullType) : Variant_NullType_WinBackOfferInputIOS()
@DoNotStrip
public data class Second(@DoNotStrip public val value: WinBackOfferInputIOS) : Variant_NullType_WinBackOfferInputIOS()

public val isFirst: Boolean
get() = this is First
public val isSecond: Boolean
get() = this is Second

public fun asFirstOrNull(): NullType? = (this as? First)?.value
public fun asSecondOrNull(): WinBackOfferInputIOS? = (this as? Second)?.value

public inline fun <R> match(first: (NullType) -> R, second: (WinBackOfferInputIOS) -> R): R = when (this) {
is First -> first(this.value)
is Second -> second(this.value)
}

public companion object {
@JvmStatic
@DoNotStrip
public fun create(value: NullType): Variant_NullType_WinBackOfferInputIOS = First(value)
@JvmStatic
@DoNotStrip
public fun create(value: WinBackOfferInputIOS): Variant_NullType_WinBackOfferInputIOS = Second(value)
}
}
