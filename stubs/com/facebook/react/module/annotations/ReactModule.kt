// Stand-in for React Native's @ReactModule.
package com.facebook.react.module.annotations

@Target(AnnotationTarget.CLASS)
annotation class ReactModule(val name: String)
