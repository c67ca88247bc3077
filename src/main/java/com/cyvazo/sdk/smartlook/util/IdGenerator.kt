package com.cyvazo.sdk.smartlook.util

import java.util.UUID

/**
 * Makes the ids of events and timed events: random, unique within and across sessions.
 */
object IdGenerator {

    /**
     * A random version-4 UUID: 36 characters, hyphens included.
     */
    @JvmStatic
    fun generateId(): String = UUID.randomUUID().toString()
}
