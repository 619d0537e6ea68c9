/*
 * Holds either the NullType marker or an array of AdvancedCommerceRefundIOS in one of two sealed
 * cases. The two create overloads choose the case from the argument's type. Reading goes through
 * isFirst/isSecond, the as...OrNull accessors, or match, which calls exactly one of its two
 * functions and returns what that function returns.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "NullType | AdvancedCommerceRefundIOS[]".
 */
@DoNotStrip
public sealed class Variant_NullType_Array_AdvancedCommerceRefundIOS_ {
  @DoNotStrip
  public data class First(@DoNotStrip public val value: NullType): Variant_NullType_Array_AdvancedCommerceRefundIOS_()
  /**
   * Data-class equality compares the array by reference. Two Second values built from separate
   * arrays with the same items are therefore not equal.
   */
  @DoNotStrip
  public data class Second(@DoNotStrip public val value: Array<AdvancedCommerceRefundIOS>): Variant_NullType_Array_AdvancedCommerceRefundIOS_()

  public val isFirst: Boolean
    get() = this is First
  public val isSecond: Boolean
    get() = this is Second

  public fun asFirstOrNull(): NullType? = (this as? First)?.value
  /**
   * Hands back the very array stored in Second, not a copy, so writes to its elements are seen by
   * every holder of this variant.
   */
  public fun asSecondOrNull(): Array<AdvancedCommerceRefundIOS>? = (this as? Second)?.value

  public inline fun <R> match(first: (value: NullType) -> R, second: (value: Array<AdvancedCommerceRefundIOS>) -> R): R = when (this) {
    is First -> first(value)
    is Second -> second(value)
  }

  public companion object {
    /**
     * Create a new instance of [Variant_NullType_Array_AdvancedCommerceRefundIOS_] with the type [NullType]
     */
    @JvmStatic
    @DoNotStrip
    public fun create(value: NullType): Variant_NullType_Array_AdvancedCommerceRefundIOS_ = First(value)

    /**
     * Create a new instance of [Variant_NullType_Array_AdvancedCommerceRefundIOS_] with the type [Array<AdvancedCommerceRefundIOS>]
     */
    @JvmStatic
    @DoNotStrip
    public fun create(value: Array<AdvancedCommerceRefundIOS>): Variant_NullType_Array_AdvancedCommerceRefundIOS_ = Second(value)
  }
}
