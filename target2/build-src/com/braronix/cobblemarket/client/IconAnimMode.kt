package com.braronix.cobblemarket.client

/** 纹理图标类控件的动画模式 */
enum class IconAnimMode { STATIC, FLOAT }
