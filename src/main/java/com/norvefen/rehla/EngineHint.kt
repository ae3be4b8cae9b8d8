/*
 * Three engine hint values: ON, OFF and KEY.
 */
package com.norvefen.rehla

enum class EngineHint { ON, OFF, KEY }
