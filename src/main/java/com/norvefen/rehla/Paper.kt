/*
 * Plain record for one paper: id, title, personal flag, optional image name.
 */
package com.norvefen.rehla

data class Paper(
    val id: String,
    val title: String,
    val personal: Boolean,
    val fileName: String?,
)
