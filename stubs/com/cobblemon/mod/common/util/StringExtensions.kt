// Stand-in for Cobblemon's string helpers: substitute replaces "{{name}}" with a value.
@file:JvmName("StringExtensionsKt")
package com.cobblemon.mod.common.util

fun String.substitute(placeholder: String, value: Any?): String = replace("{{$placeholder}}", value.toString())
