/*
 * Two app slots, MEDIA and MAPS, as a fixed set of values.
 */
package com.norvefen.rehla

enum class AppSlot { MEDIA, MAPS }
