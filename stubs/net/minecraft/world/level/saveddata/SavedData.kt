// Stand-in for Minecraft's SavedData: world data that marks itself dirty and is written as NBT by
// its level's data storage.
package net.minecraft.world.level.saveddata

import java.util.function.BiFunction
import java.util.function.Supplier
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag

abstract class SavedData {
    var isDirty = false
        private set

    abstract fun save(nbt: CompoundTag, registries: HolderLookup.Provider): CompoundTag

    fun setDirty() { isDirty = true }
    fun setDirty(dirty: Boolean) { isDirty = dirty }

    class Factory<T : SavedData>(
        val constructor: Supplier<T>,
        val deserializer: BiFunction<CompoundTag, HolderLookup.Provider, T>,
        @Suppress("UNUSED_PARAMETER") dataFixType: Any?,
    )
}
