package com.braronix.cobblemarket.currency

/** 市场使用的货币种类。 */
enum class MarketCurrency {
	PRIMARY,
	POINTS;

	/**
	 * Parsing matches enum names, so renaming an entry changes which stored or requested strings
	 * resolve.
	 */
	companion object {
		/** 按枚举名（忽略大小写）解析；为空或无法识别时返回 null。 */
		private fun fromId(raw: String?): MarketCurrency? =
			raw?.let { value -> entries.firstOrNull { it.name.equals(value, ignoreCase = true) } }

		/** 解析存储的值（为空或无法识别 → 默认 PRIMARY）。 */
		fun fromStored(raw: String?): MarketCurrency = fromId(raw) ?: PRIMARY

		/** 解析请求中的货币字段；无法识别时返回 null。 */
		fun fromRequest(raw: String?): MarketCurrency? = fromId(raw)
	}
}
