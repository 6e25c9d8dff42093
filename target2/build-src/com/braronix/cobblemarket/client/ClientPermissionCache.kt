package com.braronix.cobblemarket.client

object ClientPermissionCache {
    var nodes: Set<String> = emptySet()
        private set
    private var owner: Boolean = false
    private var canManageFlag: Boolean = false
    private var ownerListEmptyFlag: Boolean = false

    val isServerOwner: Boolean get() = owner
    fun canManage(): Boolean = canManageFlag
    val isOwnerListEmpty: Boolean get() = ownerListEmptyFlag

    /**
     * Replaces every field in one call, so the cached flags and nodes always come from the same
     * update; duplicate nodes collapse in the set.
     */
    fun update(list: List<String>, isServerOwner: Boolean, canManage: Boolean, ownerListEmpty: Boolean) {
        this.nodes = list.toSet()
        this.owner = isServerOwner
        this.canManageFlag = canManage
        this.ownerListEmptyFlag = ownerListEmpty
    }

    fun has(node: String): Boolean = node in nodes
    /**
     * Resets to no permissions, so every check returns false until the next update.
     */
    fun clear() {
        nodes = emptySet()
        owner = false
        canManageFlag = false
        ownerListEmptyFlag = false
    }
}
