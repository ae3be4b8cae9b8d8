package com.norvefen.rehla

/**
 * Lets the setup screen be postponed for the current run only.
 */
object SetupGate { var postponed = false }
