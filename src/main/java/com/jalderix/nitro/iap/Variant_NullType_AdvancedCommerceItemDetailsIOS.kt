/*
 * Carries either the NullType marker or an AdvancedCommerceItemDetailsIOS in one of two sealed
 * cases. A companion create overload wraps the given value in the matching case. Readers test the
 * case with isFirst or isSecond, unwrap it with the as...OrNull pair, or hand match one function
 * per case and get that function's result back.
 */
package com.jalderix.nitro.iap

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "NullType | AdvancedCommerceItemDetailsIOS".
 */
@DoNotStrip
public sealed class Variant_NullType_AdvancedCommerceItemDetailsIOS {
  @DoNotStrip
  public data class First(@DoNotStrip public val value: NullType): Variant_NullType_AdvancedCommerceItemDetailsIOS()
  @DoNotStrip
  public data class Second(@DoNotStrip public val value: AdvancedCommerceItemDetailsIOS): Variant_NullType_AdvancedCommerceItemDetailsIOS()

  public val isFirst: Boolean
    get() = this is First
  public val isSecond: Boolean
    get() = this is Second

  public fun asFirstOrNull(): NullType? = (this as? First)?.value
  public fun asSecondOrNull(): AdvancedCommerceItemDetailsIOS? = (this as? Second)?.value

  /**
   * The when needs no else branch because the class is sealed and has only First and Second.
   * Adding a case stops this from compiling until the new case is handled. Because the function is
   * inline, the lambdas run in the caller's own frame.
   */
  public inline fun <R> match(first: (value: NullType) -> R, second: (value: AdvancedCommerceItemDetailsIOS) -> R): R = when (this) {
    is First -> first(value)
    is Second -> second(value)
  }

  public companion object {
    /**
     * Create a new instance of [Variant_NullType_AdvancedCommerceItemDetailsIOS] with the type [NullType]
     */
    @JvmStatic
    @DoNotStrip
    public fun create(value: NullType): Variant_NullType_AdvancedCommerceItemDetailsIOS = First(value)

    /**
     * Create a new instance of [Variant_NullType_AdvancedCommerceItemDetailsIOS] with the type [AdvancedCommerceItemDetailsIOS]
     */
    @JvmStatic
    @DoNotStrip
    public fun create(value: AdvancedCommerceItemDetailsIOS): Variant_NullType_AdvancedCommerceItemDetailsIOS = Second(value)
  }
}
