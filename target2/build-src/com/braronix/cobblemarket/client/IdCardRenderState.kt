package com.braronix.cobblemarket.client

import kotlin.jvm.JvmField

object IdCardRenderState {
    @JvmField var suppressNameTags: Boolean = false
}
