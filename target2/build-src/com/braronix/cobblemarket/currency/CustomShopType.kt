package com.braronix.cobblemarket.currency

/**
 * 自定义商店种类锁。为 `both` 时既允许宝可梦也允许物品；
 * 为单一种类时只允许该种类。
 */
enum class CustomShopType(val id: String) {
	POKEMON("pokemon"),
	ITEM("item"),
	BOTH("both");

	/**
	 * The kind match is exact and case-sensitive, unlike fromId, which trims and lowercases.
	 */
	fun allows(kind: String): Boolean = when (this) {
		POKEMON -> kind == "pokemon"
		ITEM -> kind == "item"
		BOTH -> true
	}

	companion object {
		/** 按 id（去空白、忽略大小写）解析；无法识别时回退为 BOTH。 */
		fun fromId(id: String?): CustomShopType {
			val normalized = id?.trim()?.lowercase()
			return entries.firstOrNull { it.id == normalized } ?: BOTH
		}
	}
}
