/*
 * Holds one checklist entry: its index, title and description.
 */
package de.jalvovan.notfallinfo.model

data class ChecklistItemDef(
    val index: Int,
    val title: String,
    val description: String
)
