package com.braronix.cobblemarket.teleport

const val MAX_TELEPORT_TABS = 8

const val MAX_TELEPORT_ENTRIES_PER_TAB = 32

const val MAX_TELEPORT_APPLICATIONS = 64

const val MAX_TELEPORT_APPLICANT_NAME_LENGTH = 32

const val MAX_TELEPORT_ID_LENGTH = 64

const val MAX_TELEPORT_NAME_LENGTH = 64

const val MAX_TELEPORT_ICON_FILE_LENGTH = 60

/**
 * Values for TeleportApplication.kind; NEW is its default.
 */
const val TELEPORT_APP_KIND_NEW = "new"
const val TELEPORT_APP_KIND_EDIT = "edit"

const val MAX_TELEPORT_DIMENSION_LENGTH = 128

const val MAX_TELEPORT_COMMAND_LENGTH = 256

const val MAX_TELEPORT_DISABLED_DIMENSIONS = 32

/**
 * One hour, in seconds.
 */
const val MAX_TELEPORT_COOLDOWN_SECONDS = 3600

/**
 * Icon size cap: 512 * 1024 = 524,288 bytes.
 */
const val MAX_TELEPORT_ICON_BYTES = 512 * 1024

const val DIMENSIONS_TAB_ID = "dimensions"

val DEFAULT_ENTRY_IDS = setOf("overworld", "nether", "end")
