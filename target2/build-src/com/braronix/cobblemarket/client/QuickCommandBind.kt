package com.braronix.cobblemarket.client

/** 快捷指令绑定：名称与命令。 */
data class QuickCommandBind(val name: String, val command: String) {
    /**
     * A blank name falls back to the first word of the trimmed command, e.g. "  /home set" →
     * "/home".
     */
    fun displayLabel(): String =
        name.ifBlank { command.trim().substringBefore(' ', command.trim()) }
}
