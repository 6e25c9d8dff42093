// Stand-in for Cobblemon's PosableState: the animation state of one drawn model (its clock, model, pose,
// aspects and the animations queued on it). Nothing is drawn; the state is kept for the code that reads it.
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PosableState {
    private float animationSeconds;
    private PosableModel currentModel;
    private String currentPose;
    private Set<String> currentAspects = new HashSet<>();
    private PrimaryAnimation primaryAnimation;
    private float poseIntensity = 1f;
    private final List<ActiveAnimation> activeAnimations = new ArrayList<>();
    /** Names of the model animations asked for with addFirstAnimation, in order. */
    private final List<Set<String>> requestedAnimations = new ArrayList<>();

    /** The quirk animations running on the model (blinks and the like), by quirk. */
    private final java.util.Map<Object, Object> quirks = new java.util.HashMap<>();
    private float partialTicks;

    public java.util.Map<Object, Object> getQuirks() { return quirks; }
    public void updatePartialTicks(float partialTicks) { this.partialTicks = partialTicks; }
    public float getPartialTicks() { return partialTicks; }

    public float getAnimationSeconds() { return animationSeconds; }
    /** Moves the clock on by a number of ticks (20 a second). */
    public void updateAge(float ticks) { animationSeconds += ticks / 20f; }

    public PosableModel getCurrentModel() { return currentModel; }
    public void setCurrentModel(PosableModel model) { currentModel = model; }
    public String getCurrentPose() { return currentPose; }
    public void setCurrentPose(String pose) { currentPose = pose; }
    public Set<String> getCurrentAspects() { return currentAspects; }
    public void setCurrentAspects(Set<String> aspects) { currentAspects = aspects; }

    public PrimaryAnimation getPrimaryAnimation() { return primaryAnimation; }
    public void setPrimaryAnimation(PrimaryAnimation animation) { primaryAnimation = animation; }
    public float getPoseIntensity() { return poseIntensity; }
    public void setPoseIntensity(float intensity) { poseIntensity = intensity; }
    public List<ActiveAnimation> getActiveAnimations() { return activeAnimations; }
    public List<Set<String>> getRequestedAnimations() { return requestedAnimations; }

    /** Starts a primary animation now: it replaces the one playing. */
    public void addPrimaryAnimation(PrimaryAnimation animation) {
        animation.setStarted(animationSeconds);
        animation.getAnimation().start(this);
        primaryAnimation = animation;
    }

    /** Asks for the first of these model animations that the model has. */
    public void addFirstAnimation(Set<String> names) { requestedAnimations.add(names); }
}
