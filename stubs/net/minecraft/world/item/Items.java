// Stand-in for Minecraft's Items: a small set of vanilla items, registered in the item registry by id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers a small fixed set of vanilla ids as plain Item objects, marking block items only by
 * the "block" description prefix. In Minecraft these are BlockItems bound to their blocks, and
 * items also carry components such as food and durability that these properties never set.
 */
public final class Items {
    private Items() {}

    /**
     * Minecraft's air is an AirItem bound to the air block. Here it is a plain item that ItemStack
     * treats as empty.
     */
    public static final Item AIR = register("air", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item STONE = register("stone", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item GRANITE = register("granite", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item GRASS_BLOCK = register("grass_block", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item DIRT = register("dirt", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item COBBLESTONE = register("cobblestone", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item OAK_PLANKS = register("oak_planks", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item OAK_LOG = register("oak_log", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item SAND = register("sand", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item GRAVEL = register("gravel", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item GLASS = register("glass", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item NETHERRACK = register("netherrack", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item END_STONE = register("end_stone", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item OBSIDIAN = register("obsidian", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item CHEST = register("chest", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item CRAFTING_TABLE = register("crafting_table", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item FURNACE = register("furnace", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item TORCH = register("torch", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item OAK_DOOR = register("oak_door", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item OAK_SIGN = register("oak_sign", new Item.Properties().stacksTo(16).rarity(Rarity.COMMON), true);
    public static final Item BEACON = register("beacon", new Item.Properties().stacksTo(64).rarity(Rarity.RARE), true);
    public static final Item BARRIER = register("barrier", new Item.Properties().stacksTo(64).rarity(Rarity.EPIC), true);
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item EMERALD_BLOCK = register("emerald_block", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item GOLD_BLOCK = register("gold_block", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item IRON_BLOCK = register("iron_block", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), true);
    public static final Item PLAYER_HEAD = register("player_head", new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON), true);
    public static final Item COAL = register("coal", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item DIAMOND = register("diamond", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item EMERALD = register("emerald", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON).fireResistant(), false);
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item REDSTONE = register("redstone", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item IRON_NUGGET = register("iron_nugget", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item STICK = register("stick", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item STRING = register("string", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item FEATHER = register("feather", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item LEATHER = register("leather", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item BONE = register("bone", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item PAPER = register("paper", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item BOOK = register("book", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    /**
     * Minecraft's food items carry a food component that lets them be eaten. These have none.
     */
    public static final Item APPLE = register("apple", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item BREAD = register("bread", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item CARROT = register("carrot", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item POTATO = register("potato", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item WHEAT = register("wheat", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties().stacksTo(64).rarity(Rarity.RARE), false);
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties().stacksTo(64).rarity(Rarity.EPIC), false);
    public static final Item EGG = register("egg", new Item.Properties().stacksTo(16).rarity(Rarity.COMMON), false);
    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16).rarity(Rarity.COMMON), false);
    public static final Item SLIME_BALL = register("slime_ball", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16).rarity(Rarity.COMMON), false);
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON), false);
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON), false);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON), false);
    public static final Item ELYTRA = register("elytra", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON), false);
    public static final Item COMPASS = register("compass", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item CLOCK = register("clock", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item MAP = register("map", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item FILLED_MAP = register("filled_map", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item NAME_TAG = register("name_tag", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item LEAD = register("lead", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item SADDLE = register("saddle", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16).rarity(Rarity.COMMON), false);
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    public static final Item BOW = register("bow", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    public static final Item ARROW = register("arrow", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON), false);
    public static final Item SHIELD = register("shield", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    /**
     * Minecraft gives tools, weapons and armour durability and attack or armour attributes. These
     * have only a stack size of one.
     */
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON).fireResistant(), false);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON).fireResistant(), false);
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON), false);

    private static Item register(String path, Item.Properties properties, boolean block) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path), new Item(properties, block ? "block" : "item"));
    }

    /** Touching this class registers its items; the item registry calls it once. */
    public static void bootstrap() {}
}
