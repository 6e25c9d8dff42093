package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockKeyFrameBoneValue
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockPoseAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose
import com.cobblemon.mod.common.client.render.models.blockbench.wavefunction.sineFunction
import com.cobblemon.mod.common.pokemon.RenderablePokemon

import java.util.IdentityHashMap

/** 图标过渡用的正弦曲线。 */
internal val TRANSITION_CURVE = sineFunction(0.5F, 2.0F, 0.5F, 0.5F)

// 战斗 cry 诊断开关，默认关闭。
private const val BATTLE_CRY_DIAG = false

/**
 * Holds keys already logged so each diagnostic prints once; nothing adds to it while the switch is
 * off.
 */
private val battleCryDiagLogged = mutableSetOf<String>()

/**
 * 战吼诊断日志：受 [BATTLE_CRY_DIAG] 开关守卫，默认关闭时不做任何事。
 */
@Suppress("UNUSED_PARAMETER")
internal fun logBattleCryDiagnostics(
    renderable: RenderablePokemon,
    model: PosableModel,
    state: PosableState,
    group: String,
    cry: BedrockAnimation,
    selfContained: Boolean
) {
    if (!BATTLE_CRY_DIAG) return
}

private fun String.isBattlePoseName(): Boolean {
    // Hyphens and underscores are stripped first, so "battle-standing" and "Battle_Idle" both
    // match on "battle".
    val n = lowercase().replace("-", "").replace("_", "")
    return "battle" in n && "sleep" !in n
}

// 自容性阈值：cry 覆盖 idle ≥ 80% 算自容。
private const val SELF_CONTAINED_COVERAGE = 0.8f

/**
 * Constant flag with no reader in the shown code.
 */
private const val ALWAYS_LAYER_BATTLE_CRY = false

/** cry 骨骼覆盖度 = |cry bones ∩ idle bones| / |idle bones|。无 idle → null。 */
private fun battleCryCoverage(model: PosableModel, cry: BedrockAnimation): Float? {
    // Union of bone names across all battle idle animations; a bone shared by several idles counts
    // once.
    val idleBones = battleStanceIdles(model).flatMapTo(mutableSetOf()) { it.boneTimelines.keys }
    if (idleBones.isEmpty()) return null
    // Example: idle bones {head, body, tail, arm, leg}, cry touches head, body, tail, arm and wing
    // gives 4/5 = 0.8, which counts as self-contained.
    return cry.boneTimelines.keys.count { it in idleBones }.toFloat() / idleBones.size
}

/**
 * cry 是否自容：覆盖度 ≥ [SELF_CONTAINED_COVERAGE]。无 idle（覆盖度 null）→ 视为自容。
 */
internal fun cryIsSelfContained(model: PosableModel, cry: BedrockAnimation): Boolean {
    val c = battleCryCoverage(model, cry)
    // With no battle idle there is nothing for the cry to be layered over, so it is treated as
    // self-contained.
    return c == null || c >= SELF_CONTAINED_COVERAGE
}

// 每个 anim 实例的 loop 周期缓存（按对象身份）。
private val animationLoopLengths = IdentityHashMap<BedrockAnimation, Float>()

/** 骨骼时间轴求本 anim 实际 loop 周期（秒）：声明 animationLength>0 用声明值；否则取各骨 position/rotation/scale keyframe 的最大 lastKey。结果按实例缓存。 */
private fun loopLengthOf(animation: BedrockAnimation): Float = animationLoopLengths.getOrPut(animation) {
    // Keys by object identity, so an equal but distinct animation instance gets its own entry;
    // entries are never removed.
    val declared = animation.animationLength.toFloat()
    // A degenerate result of 0 is cached too, so later calls skip the keyframe scan.
    if (declared > 0F) declared
    else animation.boneTimelines.values
        .flatMap { listOf(it.position, it.rotation, it.scale) }
        .filterIsInstance<BedrockKeyFrameBoneValue>()
        .maxOfOrNull { if (it.isEmpty()) 0F else it.lastKey().toFloat() } ?: 0F
}

/** 按本 anim 真实 loop 周期对 animationSeconds 取模；取不到周期（全骨无 keyframe / 退化）则原值返回。 */
internal fun loopedSeconds(animation: BedrockAnimation, state: PosableState): Float {
    val length = loopLengthOf(animation)
    // Example: length 1.5 s and animationSeconds 4.0 gives 1.0; with length 0 the raw time keeps
    // growing.
    return if (length > 0F) state.animationSeconds % length else state.animationSeconds
}

// battle pose 里的 BedrockPoseAnimation 动画；没有 battle pose 时返回空。
internal fun battleStanceIdles(model: PosableModel): List<BedrockAnimation> =
    battlePoseOf(model)?.animations?.filterIsInstance<BedrockPoseAnimation>()?.map { it.animation } ?: emptyList()

/** model.poses 里的 battle pose：优先精确取 "battle-standing"，否则取名字含 battle 且不含 sleep 的 pose 中排序第一个。 */
private fun battlePoseOf(model: PosableModel): Pose? =
    model.poses["battle-standing"] ?: model.poses.keys.filter { it.isBattlePoseName() }.sorted().firstOrNull()
        ?.let { model.poses[it] }

/** battle pose 的 transformTicks 换成秒；未设 / pose 缺失返 null。 */
internal fun battlePoseTransformSeconds(model: PosableModel): Float? =
    battlePoseOf(model)?.transformTicks?.takeIf { it > 0 }?.let { it / 20f }
