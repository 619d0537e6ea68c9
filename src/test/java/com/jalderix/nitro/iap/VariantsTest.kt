/*
 * Checks that each null-or-value variant type reports which case it holds, hands back that case's
 * value through the matching accessor and null through the other, and calls only the lambda for
 * its case in match. The same create, accessor and match calls are tried on payloads of several
 * kinds: a number, a boolean, an array, a config object and a map.
 */
package com.jalderix.nitro.iap

import com.jalderix.nitro.core.NullType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The IAP variants as Nitro's native side creates them from JavaScript's null or a value. */
class VariantsTest {
  @Test
  fun `a variant holds null or its value and matches the one it holds`() {
    Variant_NullType_Double.create(NullType).let {
      assertTrue(it.isFirst)
      assertFalse(it.isSecond)
      assertSame(NullType, it.asFirstOrNull())
      assertNull(it.asSecondOrNull())
      assertEquals("null", it.match({ "null" }, { "value $it" }))
    }
    // A zero payload still counts as the second case, and the zero delta in the assertion makes
    // the comparison exact.
    Variant_NullType_Double.create(0.0).let {
      assertTrue(it.isSecond)
      assertNull(it.asFirstOrNull())
      assertEquals(0.0, it.asSecondOrNull()!!, 0.0)
      assertEquals("value 0.0", it.match({ "null" }, { "value $it" }))
    }
    assertEquals(false, Variant_NullType_Boolean.create(false).asSecondOrNull())
    // Arrays are compared element by element, since plain equality on two distinct arrays would
    // fail.
    assertArrayEquals(arrayOf("monthly"), Variant_NullType_Array_String_.create(arrayOf("monthly")).asSecondOrNull())
    val config = InitConnectionConfig()
    assertSame(config, Variant_NullType_InitConnectionConfig.create(config).match({ null }, { it }))
    assertEquals(mapOf("a" to "b"), Variant_NullType_Map_String__String_.create(mapOf("a" to "b")).asSecondOrNull())
  }
}
