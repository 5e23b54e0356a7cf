package com.example.rotisulung

// matchField and matchSnippet are filled only by a search with a non-blank query.
data class OfflineTermSummary(
    val id: Int,
    val title: String,
    val categoryName: String,
    val alternative: String,
    val shortDefinition: String,
    val isFavorite: Boolean,
    val updatedAt: String,
    val matchField: String = "",
    val matchSnippet: String = ""
)
