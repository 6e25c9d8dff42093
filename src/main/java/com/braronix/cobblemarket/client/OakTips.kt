/*
 * Creates two shared JsonTips instances, each built from its own name string.
 */
package com.braronix.cobblemarket.client

val OakTips = JsonTips("oak_tips")

val PhotoTips = JsonTips("photo_tips")
