package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.network.PointMarketItemsPayload
import com.braronix.cobblemarket.network.ShopSnapshotInfo
import com.braronix.cobblemarket.network.ShopSnapshotsPayload
import com.braronix.cobblemarket.network.SpeciesFeatureAspectsPayload
import com.braronix.cobblemarket.network.SpeciesMovesPayload
import com.braronix.cobblemarket.util.FeatureCandidates

/** Client cache for the currently viewed shop page. */
object PointMarketCache {
  var slots: Map<Int, ShopEntry> = emptyMap()
    private set

  var page: Int = 0
    private set

  var totalPages: Int = 1
    private set

  var kind: String = "pokemon"
    private set

  var loaded: Boolean = false
    private set

  /** Currently displayed shop page id. */
  var shopId: String = "main"
    private set

  /**
   * The shop id this client is viewing, or null if none is set. Used to drop replies for a
   * different shop.
   */
  var viewingShopId: String? = null

  /** Shop snapshot list. */
  var snapshots: List<ShopSnapshotInfo> = emptyList()
    private set

  var snapshotsLoaded: Boolean = false
    private set

  /** Species id → available feature aspect candidates. */
  var featureAspects: Map<String, List<FeatureCandidates>> = emptyMap()
    private set

  var featureAspectsLoaded: Boolean = false
    private set

  /** Incremented each time feature aspects arrive. */
  var featureAspectsVersion: Int = 0
    private set

  /** Species id → the moves payload received for that species. */
  var speciesMoves: Map<String, SpeciesMovesPayload> = emptyMap()
    private set

  /** Incremented after a species' moves arrive. */
  var speciesMovesVersion: Int = 0
    private set

  fun accept(payload: PointMarketItemsPayload) {
    // Drop a reply for a shop other than the one being viewed.
    val current = viewingShopId
    // With no viewed shop set, replies for any shop are accepted.
    if (current != null && current != payload.shopId) return
    // Slots are keyed by index, and a later entry with a duplicate index overwrites an earlier
    // one.
    slots = payload.slots.associate { it.index to it.entry }
    page = payload.page
    totalPages = payload.totalPages
    kind = payload.kind
    shopId = payload.shopId
    loaded = true
  }

  /**
   * Kind, shopId and viewingShopId are kept, so the next reply is still filtered against the same
   * shop.
   */
  fun clear() {
    slots = emptyMap()
    page = 0
    totalPages = 1
    loaded = false
  }

  fun acceptSnapshots(payload: ShopSnapshotsPayload) {
    snapshots = payload.snapshots
    snapshotsLoaded = true
  }

  fun acceptFeatureAspects(payload: SpeciesFeatureAspectsPayload) {
    featureAspects = payload.bySpecies
    featureAspectsLoaded = true
    // Screens can compare this counter to notice new data even when the map contents are equal.
    featureAspectsVersion++
  }

  fun acceptSpeciesMoves(payload: SpeciesMovesPayload) {
    // Merges per species, so moves for other species stay cached and a repeat reply for one
    // species replaces its entry.
    speciesMoves = speciesMoves + (payload.speciesId to payload)
    speciesMovesVersion++
  }
}
