package com.braronix.cobblemarket.currency

/**
 * An operation either carries the resulting order or a single error code.
 */
sealed class PointShopResult {
    data class Success(val order: PointOrder) : PointShopResult()
    data class Failure(val error: PointShopError) : PointShopResult()
}
