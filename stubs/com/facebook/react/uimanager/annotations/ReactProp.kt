// Stand-in for React Native's @ReactProp.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(
  val name: String,
  val defaultBoolean: Boolean = false,
  val defaultInt: Int = 0,
  val defaultFloat: Float = 0f,
  val defaultDouble: Double = 0.0,
)
