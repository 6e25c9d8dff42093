/*
 * Drives the pose and head-look animation of an icon or floating preview and queues battle cry or
 * intro animations on a PosableState. Each frame, resolve picks a target PoseType: PROFILE while a
 * non-transition primary animation is present, SLEEP when the rest cache and a suitable sleep pose
 * agree, or WALK/PROFILE in 3D preview. It then lets ensurePoseTransition queue a
 * PoseTransitionAnimation when no primary animation is set, and computes head yaw/pitch, writing
 * it back into the per-state IconAnimationStates. The play functions find an animation group from
 * species name and aspects, look the animation up in BedrockAnimationRepository and install it as
 * the primary animation. Top-level helpers measure how much of the battle pose's idle bones a cry
 * covers and compute cached loop lengths.
 */
package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.gui.calculateHeadYawAndPitch
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PoseTransitionAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockPoseAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockSoundKeyframe
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.braronix.cobblemarket.client.ClientRestCache
import net.minecraft.client.Minecraft
import org.joml.Quaternionf
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockKeyFrameBoneValue
import com.cobblemon.mod.common.client.render.models.blockbench.wavefunction.sineFunction
import java.util.IdentityHashMap

/**
 * 图标/浮窗的待机与鼠标跟随动画。
 *
 * 视线计算复用官方 `calculateHeadYawAndPitch`。
 */
object IconAnimationResolver {

    /**
     * Per-frame outcome of resolve: the pose type the caller should render and the head yaw/pitch
     * to apply.
     */
    data class Result(
        val poseType: PoseType,
        val headYaw: Float,
        val headPitch: Float
    )

    /**
     * 鼠标静止超过该时长后，交给官方 `calculateHeadYawAndPitch` 让视线复位。
     */
    private const val LOOK_RESET_MS = 6_000L

    /** 仅复位 head yaw/pitch，不调 calculateHeadYawAndPitch（无归中衰减） */
    val DEFAULT = Result(PoseType.PROFILE, 0.0F, 0.0F)

    private const val BATTLE_CRY_POSE_TRANSITION = false
    private const val BATTLE_CRY_TRANSITION_SLOWDOWN = 1
    /**
     * Length of a battle action in seconds when the battle pose has no positive transformTicks; it
     * is multiplied by BATTLE_CRY_TRANSITION_SLOWDOWN, which is 1, so 0.5 passes through
     * unchanged.
     */
    private const val DEFAULT_TRANSITION_SECONDS = 0.5F

    /**
     * 每帧调用：惰性建 pose 转场（idle↔walk 视效切换）+ 算视距。
     */
    fun resolve(
        renderable: RenderablePokemon,
        state: PosableState,
        rotation: Quaternionf,
        centerX: Float,
        centerY: Float,
        mouseX: Int,
        mouseY: Int,
        animate: Boolean,
        /** true: 3D 预览，可在 PROFILE/WALK 间切换；false: 2D 卡片，始终 PROFILE */
        preview: Boolean = false
    ): Result {
        // With animation off, no transition is queued and the stored yaw/pitch are left as they
        // were for the next animated frame.
        if (!animate) return DEFAULT

        // Any primary animation that is not a pose transition, such as one installed by
        // playBattleAction, counts as pending and keeps the reported pose at PROFILE.
        val battleCryPending = state.primaryAnimation?.let { !it.animation.isTransition } == true
        val targetType = when {
            battleCryPending -> PoseType.PROFILE
            // Sleep needs both the rest-cache answer for the current clock time and a SLEEP-typed
            // pose that isSuitable for this state; otherwise the choice falls through to preview
            // or PROFILE.
            isSleeping(renderable) && hasSleepPose(renderable, state) -> PoseType.SLEEP
            // preview=true（3D 预览）→ 可切到行走姿势；false（2D 卡片）→ 始终默认站立姿势
            preview -> walkPoseOrProfile(renderable, state)
            else -> PoseType.PROFILE
        }
        // This runs before the sleep return, so entering or leaving SLEEP still gets a pose
        // transition.
        ensurePoseTransition(state, targetType)
        if (targetType == PoseType.SLEEP) {
            // 睡眠：不算视距，不跟随鼠标
            return Result(targetType, 0F, 0F)
        }

        // Yaw/pitch are kept per state and preview flag; the previous values feed
        // calculateHeadYawAndPitch, and writing the results back below carries them into the next
        // frame.
        val s = IconAnimationStates.of(state, preview)
        // The last argument turns true once the mouse has been still for LOOK_RESET_MS, e.g. 7000
        // ms idle gives true and 5999 ms gives false.
        val (yaw, pitch) = calculateHeadYawAndPitch(
            centerX, centerY, rotation, mouseX, mouseY,
            s.headYaw, s.headPitch,
            IconAnimationStates.mouseIdleMillis(mouseX, mouseY) >= LOOK_RESET_MS
        )
        s.headYaw = yaw
        s.headPitch = pitch

        return Result(targetType, yaw, pitch)
    }

    /**
     * A finished transition is cleared and poseIntensity is restored to 1, e.g. started 2.0 s,
     * duration 0.5 s, animationSeconds 2.5 s gives 2.5 ≤ 2.5, so it is cleared.
     */
    private fun ensurePoseTransition(state: PosableState, targetType: PoseType) {
        val transitioning = state.primaryAnimation?.animation?.isTransition == true
        if (transitioning) {
            val pa = state.primaryAnimation!!
            if (pa.started + pa.duration <= state.animationSeconds) {
                state.primaryAnimation = null
                state.poseIntensity = 1F
            }
        }
        // A transition still running, or any non-transition primary animation, is left in place,
        // so no new transition is queued while one is set.
        if (state.primaryAnimation != null) return

        // Null when there is no model or current pose, or when the target is already the current
        // pose, so a settled state queues nothing.
        val anim = poseTransitionTo(state, targetType) ?: return
        state.addPrimaryAnimation(PrimaryAnimation(anim, { 1F }, emptySet()))
    }

    private fun poseTransitionTo(
        state: PosableState,
        targetType: PoseType,
        ticksScale: Int = 1
    ): PoseTransitionAnimation? {
        val model = state.currentModel ?: return null
        val currentPoseName = state.currentPose ?: return null
        val fromPose = model.poses[currentPoseName] ?: return null
        val target = model.getFirstSuitablePose(state, targetType)
        // Names are compared, not types, so when PROFILE and WALK resolve to the same pose no
        // transition is built.
        if (target.poseName == fromPose.poseName) return null
        // The tick count is floored at 1, so a zero product still yields a one-tick transition;
        // e.g. 10 ticks × scale 1 gives 10.
        val ticks = (poseTransitionTicks(fromPose, target) * ticksScale).coerceAtLeast(1)
        return PoseTransitionAnimation(fromPose, target, ticks)
    }

    private fun poseTransitionTicks(fromPose: Pose, targetPose: Pose): Int {
        // The target's transformToTicks wins when set, else the source's transformTicks; a
        // non-positive result falls back to 10, e.g. null and 0 give 10, while null and 8 give 8.
        val fromTicks = targetPose.transformToTicks ?: fromPose.transformTicks
        return if (fromTicks > 0) fromTicks else 10
    }

    /**
     * 模型有当前可用的移动系 pose（任一 poseType 属于 MOVING_POSES）→ 返回 WALK；否则 PROFILE。
     *
     * 若 `getFirstSuitablePose(PoseType.WALK)` 选中的 pose 绑定了 water/seafloor 动画，
     * 也退回 PROFILE。
     */
    private fun walkPoseOrProfile(renderable: RenderablePokemon, state: PosableState): PoseType {
        val model = modelFor(renderable, state) ?: return PoseType.PROFILE
        val movingPoses = model.poses.values.filter { p ->
            p.poseTypes.any { it in PoseType.MOVING_POSES }
        }
        // WALK is considered only when at least one moving-type pose passes isSuitable for this
        // state.
        val wouldMove = movingPoses.any { it.isSuitable(state) }
        if (!wouldMove) return PoseType.PROFILE

        // 取官方会为 WALK 选中的 pose，检查它播的是否是水性动画
        val chosen: Pose? = try {
            model.getFirstSuitablePose(state, PoseType.WALK)
        } catch (_: Throwable) { null }

        if (chosen != null && playsWaterAnimation(chosen)) {
            val sp = renderable.species.name
            val key = "$sp|${chosen.poseName}"
            // Only the last key is remembered, so alternating between two species or poses logs on
            // every switch.
            if (key != lastWaterFallback) {
                lastWaterFallback = key
                val names = poseAnimationNames(chosen)
                println("[CM-Walk-Fallback] $sp 官方会选=${chosen.poseName} 动画=$names → 退回待机")
            }
            return PoseType.PROFILE
        }

        return PoseType.WALK
    }

    /** pose 上绑定的 Bedrock 动画名字 */
    private fun poseAnimationNames(p: Pose): List<String> =
        p.animations.filterIsInstance<BedrockPoseAnimation>().map { it.animation.name }

    /** pose 上绑定了 water/seafloor 系任一动画 → 视为水性姿势 */
    private fun playsWaterAnimation(p: Pose): Boolean =
        poseAnimationNames(p).any {
            // Case-insensitive substring match, so names like swim_water or SeaFloor_idle both
            // count as water.
            it.contains("water", ignoreCase = true) ||
            it.contains("seafloor", ignoreCase = true)
        }

    // 去重缓存，避免每帧刷屏
    private var lastWaterFallback: String? = null

    /**
     * Prefers the state's loaded model and otherwise asks VaryingModelRepository by species id; a
     * throwing lookup yields null, which callers treat as no walk or sleep pose.
     */
    private fun modelFor(renderable: RenderablePokemon, state: PosableState): com.cobblemon.mod.common.client.render.models.blockbench.PosableModel? =
        state.currentModel
            ?: try { VaryingModelRepository.getPoser(renderable.species.resourceIdentifier, state) } catch (_: Throwable) { null }

    private fun hasSleepPose(
        renderable: RenderablePokemon,
        state: PosableState
    ): Boolean {
        // True only if some pose lists SLEEP among its types and is suitable for this state right
        // now.
        val model = modelFor(renderable, state) ?: return false
        return model.poses.values.any { pose ->
            pose.poseTypes.contains(PoseType.SLEEP) && pose.isSuitable(state)
        }
    }

    /**
     * 按客户端当日时刻（dayTime % 24000）查询 ClientRestCache，判断该物种此刻是否在睡。
     */
    fun isSleeping(renderable: RenderablePokemon): Boolean {
        // Without a loaded client level, nothing is treated as sleeping.
        val level = Minecraft.getInstance()?.level ?: return false
        // The remainder gives the time within a 24000-tick day, e.g. dayTime 30000 gives 6000.
        val clockTime = (level.dayTime % 24000L).toInt()
        val species = renderable.species.resourceIdentifier.toString()
        return ClientRestCache.isSleeping(species, clockTime)
    }

    /**
     * 动画 group 适配：候选 group 为物种名及每个非空 aspect 拼出的 `name_<aspect>`，
     * 返回第一个在动画仓库里含有 `animation.<group>.<animation>` 的 group。
     */
    fun animationGroup(renderable: RenderablePokemon, animation: String): String? {
        val name = renderable.species.name.lowercase()
        val candidates = buildList {
            add(name)
            renderable.aspects.forEach { a ->
                if (a.isNotBlank()) add("${name}_${a.lowercase()}")
            }
        }
        // Candidates are tried in order, bare name first, so a base-group animation wins over an
        // aspect one; e.g. species Abc with aspects [Shiny, " "] gives [abc, abc_shiny], checking
        // animation.abc.battle_cry before animation.abc_shiny.battle_cry.
        return candidates.firstOrNull { g ->
            BedrockAnimationRepository.getAnimationOrNull(g, "animation.$g.$animation") != null
        }
    }

    /**
     * 排一个 battle_cry 作为 PosableState 的 primaryAnimation。
     *
     * @return 动画是否成功排上（false 表示没有 battle_cry 动画或当前无模型）
     */
    fun playBattleCry(state: PosableState, renderable: RenderablePokemon): Boolean =
        playBattleAction(state, renderable, "battle_cry")

    fun playBattleIntro(state: PosableState, renderable: RenderablePokemon): Boolean =
        playBattleAction(state, renderable, "battle_intro")

    /** 当前模型可播的叫声动画名（battle_intro 仅在带声音时计入） */
    fun cryAnimationNames(renderable: RenderablePokemon): List<String> = buildList {
        // Plain cry is listed without any repository check; battle_cry needs only a group that has
        // it, while battle_intro also needs a sound keyframe.
        add("cry")
        if (animationGroup(renderable, "battle_cry") != null) add("battle_cry")
        if (hasBattleIntroWithSound(renderable)) add("battle_intro")
    }

    /** 在 battle_cry 与带声的 battle_intro 中随机排一段；返回是否排上 */
    fun playCelebrationCry(state: PosableState, renderable: RenderablePokemon): Boolean {
        val items = listOf("battle_cry", "battle_intro")
        val available = items.filter { name ->
            when (name) {
                "battle_cry" -> animationGroup(renderable, "battle_cry") != null
                "battle_intro" -> hasBattleIntroWithSound(renderable)
                else -> false
            }
        }
        // With neither candidate available, randomOrNull gives null and nothing is played.
        val selected = available.randomOrNull()
        return when (selected) {
            "battle_cry" -> playBattleCry(state, renderable)
            "battle_intro" -> playBattleIntro(state, renderable)
            else -> false
        }
    }

    /** battle_intro 动画带声音关键帧才算 */
    private fun hasBattleIntroWithSound(renderable: RenderablePokemon): Boolean {
        val group = animationGroup(renderable, "battle_intro") ?: return false
        val intro = BedrockAnimationRepository.getAnimationOrNull(group, "animation.$group.battle_intro")
            ?: return false
        // Only an intro whose effects include a BedrockSoundKeyframe counts.
        return intro.effects.any { it is BedrockSoundKeyframe }
    }

    /**
     * Needs a group with the animation and a loaded model, then sizes the action from the battle
     * pose's transformTicks in seconds, e.g. 10 ticks gives 0.5 s and 16 ticks gives 0.8 s,
     * falling back to 0.5 s. It returns true once the animation is queued.
     */
    private fun playBattleAction(state: PosableState, renderable: RenderablePokemon, animationName: String): Boolean {
        val group = animationGroup(renderable, animationName) ?: return false
        val model = state.currentModel ?: return false
        val cry = BedrockAnimationRepository.getAnimationOrNull(group, "animation.$group.$animationName")
            ?: return false
        val selfContained = cryIsSelfContained(model, cry)
        logBattleCryDiagnostics(renderable, model, state, group, cry, selfContained)
        val cryTicks = (battlePoseTransformSeconds(model) ?: DEFAULT_TRANSITION_SECONDS) * BATTLE_CRY_TRANSITION_SLOWDOWN

        val transition: PoseTransitionAnimation? = null

        // 立即排上并播放，强度由 PoseWithBattleCry 按时间给出
        val next = PoseWithBattleCry(cry, cryTicks, selfContained)

        // While this primary animation is set, ensurePoseTransition queues no pose transitions.
        state.addPrimaryAnimation(
            PrimaryAnimation(next, { t -> next.intensityAt(t) }, emptySet())
        )
        return true
    }

}

/** 图标过渡用的正弦曲线。 */
internal val TRANSITION_CURVE = sineFunction(0.5F, 2.0F, 0.5F, 0.5F)

// 战斗 cry 诊断开关，默认关闭。
private const val BATTLE_CRY_DIAG = false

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

/**
 * Lowercasing and dropping '-' and '_' makes battle-standing and Battle_Idle match, while
 * battle_sleep is excluded.
 */
private fun String.isBattlePoseName(): Boolean {
    val n = lowercase().replace("-", "").replace("_", "")
    return "battle" in n && "sleep" !in n
}

// 自容性阈值：cry 覆盖 idle ≥ 80% 算自容。
private const val SELF_CONTAINED_COVERAGE = 0.8f

private const val ALWAYS_LAYER_BATTLE_CRY = false

/** cry 骨骼覆盖度 = |cry bones ∩ idle bones| / |idle bones|。无 idle → null。 */
private fun battleCryCoverage(model: PosableModel, cry: BedrockAnimation): Float? {
    // Idle bones are the union of timeline keys over the battle pose's Bedrock animations. That
    // pose is battle-standing if present, else the alphabetically first name containing battle but
    // not sleep.
    val idleBones = battleStanceIdles(model).flatMapTo(mutableSetOf()) { it.boneTimelines.keys }
    if (idleBones.isEmpty()) return null
    // Example: idle {head, body, tail, arm} and cry {head, body, tail, wing} give 3/4 = 0.75,
    // below 0.8, so not self-contained; bones only the cry animates don't raise the ratio.
    return cry.boneTimelines.keys.count { it in idleBones }.toFloat() / idleBones.size
}

/**
 * cry 是否自容：覆盖度 ≥ [SELF_CONTAINED_COVERAGE]。无 idle（覆盖度 null）→ 视为自容。
 */
internal fun cryIsSelfContained(model: PosableModel, cry: BedrockAnimation): Boolean {
    // A model with no battle pose, or whose battle animations have no bone timelines, always
    // counts as self-contained.
    val c = battleCryCoverage(model, cry)
    return c == null || c >= SELF_CONTAINED_COVERAGE
}

// 每个 anim 实例的 loop 周期缓存（按对象身份）。
private val animationLoopLengths = IdentityHashMap<BedrockAnimation, Float>()

/** 骨骼时间轴求本 anim 实际 loop 周期（秒）：声明 animationLength>0 用声明值；否则取各骨 position/rotation/scale keyframe 的最大 lastKey。结果按实例缓存。 */
private fun loopLengthOf(animation: BedrockAnimation): Float = animationLoopLengths.getOrPut(animation) {
    // A 0 result is cached too, so each animation object is scanned once; the map is keyed by
    // identity, and nothing here removes entries. Example: animationLength 0 with position keys up
    // to 1.5 and rotation keys up to 2.0 gives 2.0.
    val declared = animation.animationLength.toFloat()
    if (declared > 0F) declared
    else animation.boneTimelines.values
        .flatMap { listOf(it.position, it.rotation, it.scale) }
        .filterIsInstance<BedrockKeyFrameBoneValue>()
        .maxOfOrNull { if (it.isEmpty()) 0F else it.lastKey().toFloat() } ?: 0F
}

/** 按本 anim 真实 loop 周期对 animationSeconds 取模；取不到周期（全骨无 keyframe / 退化）则原值返回。 */
internal fun loopedSeconds(animation: BedrockAnimation, state: PosableState): Float {
    // Example: length 2.0 and animationSeconds 5.0 give 1.0; with length 0, 5.0 is returned
    // unchanged.
    val length = loopLengthOf(animation)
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
