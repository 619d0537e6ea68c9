// Stand-in for Nitro core's NullType: JavaScript's null as a value a variant can hold.
package com.jalderix.nitro.core

data object NullType
