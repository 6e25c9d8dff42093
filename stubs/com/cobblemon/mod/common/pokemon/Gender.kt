// Stand-in for Cobblemon's Gender.
package com.cobblemon.mod.common.pokemon

enum class Gender { MALE, FEMALE, GENDERLESS }
