package com.braronix.cobblemarket.client.icon

/**
 * 单个图标的动画状态（绑在 PosableState 旁边），存放头部 yaw/pitch。
 */
class IconAnimationState {
    /**
     * Starts at 0, so a new icon begins with the head facing straight ahead.
     */
    var headYaw = 0F
    var headPitch = 0F
}
