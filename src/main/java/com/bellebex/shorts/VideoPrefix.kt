/*
 * Holds a key, a URL and a byte count as one value.
 */
package com.bellebex.shorts

data class VideoPrefix(val key: String, val url: String, val bytes: Long)
