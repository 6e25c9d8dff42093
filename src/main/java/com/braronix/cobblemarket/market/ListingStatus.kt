package com.braronix.cobblemarket.market

/** Where a listing stands; a CANCELLED listing waits in its seller's pending returns. */
enum class ListingStatus { ACTIVE, CANCELLED }
