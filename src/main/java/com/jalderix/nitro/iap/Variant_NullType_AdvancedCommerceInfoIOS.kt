/*
 * Holds a value that is either the NullType marker or an AdvancedCommerceInfoIOS, as a sealed
 * class with exactly two cases, so every instance is one or the other. Callers build it with one
 * of the two create overloads, which Kotlin picks by the argument's static type. They read it back
 * through the is/as accessors or by passing one function per case to match.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "NullType | AdvancedCommerceInfoIOS".
 */
@DoNotStrip
public sealed class Variant_NullType_AdvancedCommerceInfoIOS {
  /**
   * First is a data class, so two First instances are equal when their NullType values are equal.
   */
  @DoNotStrip
  public data class First(@DoNotStrip public val value: NullType): Variant_NullType_AdvancedCommerceInfoIOS()
  @DoNotStrip
  public data class Second(@DoNotStrip public val value: AdvancedCommerceInfoIOS): Variant_NullType_AdvancedCommerceInfoIOS()

  public val isFirst: Boolean
    get() = this is First
  public val isSecond: Boolean
    get() = this is Second

  /**
   * The safe cast as? never throws, so a Second instance gives null here instead of failing.
   */
  public fun asFirstOrNull(): NullType? = (this as? First)?.value
  public fun asSecondOrNull(): AdvancedCommerceInfoIOS? = (this as? Second)?.value

  public inline fun <R> match(first: (value: NullType) -> R, second: (value: AdvancedCommerceInfoIOS) -> R): R = when (this) {
    is First -> first(value)
    is Second -> second(value)
  }

  public companion object {
    /**
     * Create a new instance of [Variant_NullType_AdvancedCommerceInfoIOS] with the type [NullType]
     */
    @JvmStatic
    @DoNotStrip
    public fun create(value: NullType): Variant_NullType_AdvancedCommerceInfoIOS = First(value)

    /**
     * Create a new instance of [Variant_NullType_AdvancedCommerceInfoIOS] with the type [AdvancedCommerceInfoIOS]
     */
    @JvmStatic
    @DoNotStrip
    public fun create(value: AdvancedCommerceInfoIOS): Variant_NullType_AdvancedCommerceInfoIOS = Second(value)
  }
}
