// Stand-in for Cobblemon's PotentialAbility: an ability a form may get, common or hidden.
package com.cobblemon.mod.common.api.abilities

class PotentialAbility(val template: AbilityTemplate, val hidden: Boolean)
