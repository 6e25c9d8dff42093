// Stand-in for Cobblemon's Priority: how strongly an ability entry is preferred.
package com.cobblemon.mod.common.api

enum class Priority { LOWEST, LOW, NORMAL, HIGH, HIGHEST }
