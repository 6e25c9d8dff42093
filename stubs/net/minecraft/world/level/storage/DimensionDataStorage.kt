// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, loaded from and saved to
// `<world>/data/<name>.dat` (compressed NBT).
package net.minecraft.world.level.storage

import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.world.level.saveddata.SavedData

/**
 * Keeps each loaded data in a cache by name until save(); unlike the game, files are read without
 * data fixing and written without a DataVersion.
 */
class DimensionDataStorage(private val dataDir: Path, private val registries: HolderLookup.Provider) {
    private val cache = LinkedHashMap<String, SavedData>()

    @Suppress("UNCHECKED_CAST")
    fun <T : SavedData> computeIfAbsent(factory: SavedData.Factory<T>, name: String): T =
        cache.getOrPut(name) {
            val file = dataDir.resolve("$name.dat")
            if (Files.exists(file)) factory.deserializer.apply(NbtIo.readCompressed(file).getCompound("data"), registries)
            else factory.constructor.get()
        } as T

    /** Writes every dirty data, then marks it clean. */
    fun save() {
        Files.createDirectories(dataDir)
        for ((name, data) in cache) if (data.isDirty) {
            val root = CompoundTag()
            root.put("data", data.save(CompoundTag(), registries))
            NbtIo.writeCompressed(root, dataDir.resolve("$name.dat"))
            data.setDirty(false)
        }
    }
}
