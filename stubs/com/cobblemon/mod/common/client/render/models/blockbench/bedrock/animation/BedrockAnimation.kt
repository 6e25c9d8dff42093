// Stand-in for Cobblemon's Bedrock animations: an animation's bone timelines (keyframes by time) and its effect keyframes.
// Poses are not computed (nothing is drawn); an animation runs for its length, looped or not.
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import java.util.TreeMap
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

/** A bone's position, rotation or scale over time. */
interface BedrockBoneValue

object EmptyBoneValue : BedrockBoneValue

/** Keyframes of a bone value, by time in seconds. */
open class BedrockKeyFrameBoneValue : TreeMap<Double, DoubleArray>(), BedrockBoneValue

class BedrockBoneTimeline(
    val position: BedrockBoneValue = EmptyBoneValue,
    val rotation: BedrockBoneValue = EmptyBoneValue,
    val scale: BedrockBoneValue = EmptyBoneValue,
)

/** Something an animation does at a moment: a sound, a particle. */
abstract class BedrockEffectKeyframe(val seconds: Float) {
    abstract fun run(entity: Entity?, state: PosableState)
}

/** A sound played at a moment of the animation (sounds play nothing here). */
class BedrockSoundKeyframe(seconds: Float, val sound: ResourceLocation) : BedrockEffectKeyframe(seconds) {
    override fun run(entity: Entity?, state: PosableState) {}
}

class BedrockAnimation(
    val name: String,
    val shouldLoop: Boolean,
    val animationLength: Double,
    val boneTimelines: Map<String, BedrockBoneTimeline> = emptyMap(),
    val effects: List<BedrockEffectKeyframe> = emptyList(),
) {
    /** Plays at [animationSeconds]; false once a non-looping animation is past its length. */
    fun run(
        model: PosableModel, state: PosableState, animationSeconds: Float,
        limbSwing: Float, limbSwingAmount: Float, ageInTicks: Float, intensity: Float,
    ): Boolean = shouldLoop || animationLength <= 0 || animationSeconds < animationLength

    /** Runs the effect keyframes that fall after [previousSeconds] and up to [newSeconds]. */
    fun applyEffects(entity: Entity?, state: PosableState, previousSeconds: Float, newSeconds: Float) {
        effects.filter { it.seconds > previousSeconds && it.seconds <= newSeconds }.forEach { it.run(entity, state) }
    }
}

/** A pose's idle animation taken from a Bedrock animation. */
class BedrockPoseAnimation(val animation: BedrockAnimation)

/** The loaded Bedrock animations, by group then by full animation name. */
object BedrockAnimationRepository {
    val animationGroups: MutableMap<String, MutableMap<String, BedrockAnimation>> = HashMap()

    fun getAnimationOrNull(group: String, name: String): BedrockAnimation? = animationGroups[group]?.get(name)
}
