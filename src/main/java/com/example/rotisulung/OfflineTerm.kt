/*
 * Holds one full stored term; OfflineBridge sends each property as a JSON key of that name, so
 * renaming one renames the key.
 */
package com.example.rotisulung

data class OfflineTerm(
    val id: Int,
    val categoryId: Int?,
    val categoryName: String,
    val title: String,
    val slug: String,
    val alternative: String,
    val shortDefinition: String,
    val fullDefinition: String,
    val referenceText: String,
    val tags: String,
    val relatedIds: String,
    val creatorName: String,
    val editorName: String,
    val updatedAt: String,
    val isFavorite: Boolean
)
