// Stand-in for Expo's records: a JavaScript object converted into a class whose @Field members it fills.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field(val key: String = "")
