// Stand-in for Expo's function queues.
package expo.modules.kotlin.functions

enum class Queues { DEFAULT, MAIN }
