// Stand-in for React Native's @ReactProp.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String, val defaultInt: Int = 0)
