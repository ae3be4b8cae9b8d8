package com.norvefen.rehla

/** تطبيق مثبّت على الهاتف. */
data class InstalledApp(val label: String, val packageName: String, val activityName: String?)
