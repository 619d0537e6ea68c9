// Stand-in for Expo's type markers and Either.
package expo.modules.kotlin.types

@Target(AnnotationTarget.CLASS)
annotation class OptimizedRecord

/** A value of one of two types, as JavaScript gave it. */
class Either<FirstType : Any, SecondType : Any>(val value: Any)
