/*
 * Keeps an offline SQLite copy of glossary terms, their categories and sync metadata, and answers
 * lookups and ranked searches from it. replaceFromSync wipes the tables and refills them from a
 * sync JSON payload inside one transaction. searchTerms uses SQL LIKE to fetch candidate rows,
 * then scores them in Kotlin through rankCandidate, which relies on normalize, stripHtml and
 * makeSnippet. getTerm and getRelatedTerms read single terms for detail screens. All methods share
 * the one helper-managed database, and reads return nothing until a sync has succeeded.
 */
package com.example.rotisulung

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Locale
import org.json.JSONObject

/**
 * Passes the application context so the helper does not keep a shorter-lived context alive;
 * version 2 is what makes onUpgrade run for databases created at version 1.
 */
class OfflineDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "kemah_suci_offline.db", null, 2) {

    /**
     * Runs only when no database file exists yet, so it must build the full version 2 schema,
     * indexes included, directly.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE categories (
                id INTEGER PRIMARY KEY,
                name TEXT NOT NULL
            )
            """.trimIndent()
        )
        // category_name is copied onto each term so list rows need no join; is_favorite holds 0 or
        // 1, and related_ids holds a comma-separated id list that getRelatedTerms parses.
        db.execSQL(
            """
            CREATE TABLE terms (
                id INTEGER PRIMARY KEY,
                category_id INTEGER,
                category_name TEXT,
                title TEXT NOT NULL,
                slug TEXT NOT NULL,
                alternative TEXT,
                short_definition TEXT,
                full_definition TEXT,
                references_text TEXT,
                tags TEXT,
                related_ids TEXT,
                image_path TEXT,
                status TEXT,
                view_count INTEGER NOT NULL DEFAULT 0,
                creator_name TEXT,
                editor_name TEXT,
                created_at TEXT,
                updated_at TEXT,
                is_favorite INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // Must follow the terms CREATE, because the indexes are defined on that table.
        createIndexes(db)
        db.execSQL(
            """
            CREATE TABLE metadata (
                meta_key TEXT PRIMARY KEY,
                meta_value TEXT
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version 1 database only gains the indexes; IF NOT EXISTS keeps the statements harmless
        // if the indexes are already there.
        if (oldVersion < 2) {
            createIndexes(db)
        }
    }

    /**
     * Indexes the columns that searches, sorts and category lookups read.
     */
    private fun createIndexes(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_terms_title ON terms(title)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_terms_category ON terms(category_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_terms_updated_at ON terms(updated_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_terms_alternative ON terms(alternative)")
    }

    // Semua data diganti sekaligus dalam satu transaksi.
    @Synchronized
    fun replaceFromSync(json: JSONObject): Boolean {
        // A payload without a "terms" array returns false before anything is deleted, so the
        // current data stays. A missing "categories" array is allowed and leaves that table empty.
        val terms = json.optJSONArray("terms") ?: return false
        val categories = json.optJSONArray("categories")
        val db = writableDatabase
        // Deletes and inserts share one transaction. If any step throws, endTransaction runs
        // without success and rolls back the deletes too, so the old data survives a failed sync.
        db.beginTransaction()
        return try {
            db.delete("categories", null, null)
            db.delete("terms", null, null)

            categories?.let { array ->
                for (i in 0 until array.length()) {
                    // getJSONObject throws when an element is not an object, and insertOrThrow
                    // throws on a duplicate id. Either one aborts and rolls back the whole sync.
                    val obj = array.getJSONObject(i)
                    val values = ContentValues().apply {
                        put("id", obj.optInt("id"))
                        put("name", obj.optString("nama_kategori"))
                    }
                    db.insertOrThrow("categories", null, values)
                }
            }

            for (i in 0 until terms.length()) {
                val obj = terms.getJSONObject(i)
                val values = ContentValues().apply {
                    put("id", obj.optInt("id"))
                    // isNull is also true when the key is absent, so a missing kategori_id is
                    // stored as SQL NULL, which getTerm reads back as a null categoryId.
                    if (obj.isNull("kategori_id")) putNull("category_id")
                    else put("category_id", obj.optInt("kategori_id"))
                    // optString gives an empty string for a missing key, so absent text fields are
                    // stored as "" rather than NULL.
                    put("category_name", obj.optString("nama_kategori"))
                    put("title", obj.optString("judul"))
                    put("slug", obj.optString("slug"))
                    put("alternative", obj.optString("nama_alternatif"))
                    put("short_definition", obj.optString("definisi_singkat"))
                    put("full_definition", obj.optString("definisi_lengkap"))
                    put("references_text", obj.optString("referensi_ayat"))
                    put("tags", obj.optString("tag"))
                    put("related_ids", obj.optString("istilah_terkait_ids"))
                    put("image_path", obj.optString("gambar_utama"))
                    put("status", obj.optString("status"))
                    // A missing or non-numeric jumlah_dilihat becomes 0.
                    put("view_count", obj.optInt("jumlah_dilihat"))
                    put("creator_name", obj.optString("creator_name"))
                    put("editor_name", obj.optString("editor_name"))
                    put("created_at", obj.optString("created_at"))
                    put("updated_at", obj.optString("updated_at"))
                    // optBoolean accepts true or the string "true"; anything else, including a
                    // missing key, is stored as 0.
                    put("is_favorite", if (obj.optBoolean("is_favorite")) 1 else 0)
                }
                db.insertOrThrow("terms", null, values)
            }

            // Metadata is written in the same transaction, so last_sync changes only when the data
            // was actually replaced. schema_version falls back to 1.
            putMetadata(db, "last_sync", json.optString("synced_at"))
            putMetadata(db, "schema_version", json.optInt("schema_version", 1).toString())
            db.setTransactionSuccessful()
            true
        } catch (e: Exception) {
            false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * CONFLICT_REPLACE turns the insert into an upsert keyed on meta_key, so each key holds at
     * most one row.
     */
    private fun putMetadata(db: SQLiteDatabase, key: String, value: String) {
        val values = ContentValues().apply {
            put("meta_key", key)
            put("meta_value", value)
        }
        db.insertWithOnConflict(
            "metadata",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Returns "" when no sync has succeeded yet or after clearAll.
     */
    fun getLastSync(): String {
        readableDatabase.rawQuery(
            "SELECT meta_value FROM metadata WHERE meta_key='last_sync' LIMIT 1",
            null
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
        }
    }

    fun termCount(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM terms", null).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    fun clearAll() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("terms", null, null)
            db.delete("categories", null, null)
            db.delete("metadata", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Pencarian memakai teks yang dinormalisasi, lalu data kandidat diurutkan oleh skor relevansi.
    fun searchTerms(query: String): List<OfflineTermSummary> {
        // A query that is blank, or only whitespace and markup, normalizes to "" and lists every
        // term instead of searching.
        val normalizedQuery = normalize(query)
        if (normalizedQuery.isEmpty()) {
            val result = mutableListOf<OfflineTermSummary>()
            // COALESCE maps a NULL updated_at to '', which sorts last in DESC order. Ties are
            // broken by title, ignoring ASCII case.
            readableDatabase.rawQuery(
                """
                SELECT id, title, category_name, alternative, short_definition,
                       is_favorite, updated_at
                FROM terms
                ORDER BY COALESCE(updated_at, '') DESC, title COLLATE NOCASE ASC
                """.trimIndent(),
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    result += OfflineTermSummary(
                        id = cursor.getInt(0),
                        title = cursor.getString(1).orEmpty(),
                        categoryName = cursor.getString(2).orEmpty(),
                        alternative = cursor.getString(3).orEmpty(),
                        shortDefinition = cursor.getString(4).orEmpty(),
                        isFavorite = cursor.getInt(5) == 1,
                        updatedAt = cursor.getString(6).orEmpty()
                    )
                }
            }
            return result
        }

        // Example: "Kemah  Suci kemah" normalizes to "kemah suci kemah", which gives the tokens
        // [kemah, suci].
        val tokens = normalizedQuery.split(' ').filter { it.isNotBlank() }.distinct()
        if (tokens.isEmpty()) return emptyList()
        // Adds one LIKE per token, joined with AND. Every token must appear somewhere in the
        // concatenated fields of a row, though not necessarily in the same field. Token text is
        // bound as arguments, not spliced into the SQL.
        val sqlConditions = tokens.joinToString(" AND ") {
            """
            LOWER(
                COALESCE(title,'') || ' ' ||
                COALESCE(alternative,'') || ' ' ||
                COALESCE(category_name,'') || ' ' ||
                COALESCE(short_definition,'') || ' ' ||
                COALESCE(full_definition,'') || ' ' ||
                COALESCE(references_text,'') || ' ' ||
                COALESCE(tags,'')
            ) LIKE ?
            """.trimIndent()
        }
        // Wraps each token in % so it matches anywhere in the text, e.g. "suci" becomes "%suci%".
        val tokenArgs = tokens.map { "%$it%" }.toTypedArray()
        val candidates = mutableListOf<SearchCandidate>()
        readableDatabase.rawQuery(
            """
            SELECT id, title, category_name, alternative, short_definition,
                   full_definition, references_text, tags, is_favorite, updated_at
            FROM terms
            WHERE $sqlConditions
            """.trimIndent(),
            tokenArgs
        ).use { cursor ->
            while (cursor.moveToNext()) {
                candidates += SearchCandidate(
                    id = cursor.getInt(0),
                    title = cursor.getString(1).orEmpty(),
                    category = cursor.getString(2).orEmpty(),
                    alternative = cursor.getString(3).orEmpty(),
                    shortDefinition = cursor.getString(4).orEmpty(),
                    fullDefinition = cursor.getString(5).orEmpty(),
                    references = cursor.getString(6).orEmpty(),
                    tags = cursor.getString(7).orEmpty(),
                    isFavorite = cursor.getInt(8) == 1,
                    updatedAt = cursor.getString(9).orEmpty()
                )
            }
        }

        // Orders by rank band first, then by more query tokens in the title, then by newer
        // updated_at (compared as strings), then by title.
        return candidates
            .map { rankCandidate(it, normalizedQuery, tokens) }
            .sortedWith(
                compareBy<RankedCandidate> { it.rank }
                    .thenByDescending { it.titleTokenHits }
                    .thenByDescending { it.updatedAt }
                    .thenBy { it.title.lowercase(Locale.ROOT) }
            )
            .map {
                OfflineTermSummary(
                    id = it.id,
                    title = it.title,
                    categoryName = it.category,
                    alternative = it.alternative,
                    shortDefinition = it.shortDefinition,
                    isFavorite = it.isFavorite,
                    updatedAt = it.updatedAt,
                    matchField = it.matchField,
                    matchSnippet = it.matchSnippet
                )
            }
    }

    /**
     * Scores a candidate in bands of about 100 per field: title 0–40, alternative 100–130,
     * category 200–220, then the definitions, references and tags. Within a field, exact beats
     * prefix beats phrase beats all tokens. Example: query "kemah suci" against the title "Kemah
     * Suci Agung" scores 10, and against "Suci Kemah" it scores 30.
     */
    private fun rankCandidate(
        candidate: SearchCandidate,
        query: String,
        tokens: List<String>
    ): RankedCandidate {
        val title = normalize(candidate.title)
        val alternative = normalize(candidate.alternative)
        val category = normalize(candidate.category)
        val shortDefinition = normalize(candidate.shortDefinition.stripHtml())
        val fullDefinition = normalize(candidate.fullDefinition.stripHtml())
        val references = normalize(candidate.references.stripHtml())
        val tags = normalize(candidate.tags)

        // Plain substring checks: "kemah" also matches inside "perkemahan".
        fun allTokensIn(value: String) = tokens.all { value.contains(it) }
        val titleTokenHits = tokens.count { title.contains(it) }

        val rank = when {
            title == query -> 0
            title.startsWith(query) -> 10
            title.contains(query) -> 20
            allTokensIn(title) -> 30
            // Any single token in the title still ranks above every match in another field.
            titleTokenHits > 0 -> 40
            alternative == query -> 100
            alternative.startsWith(query) -> 110
            alternative.contains(query) -> 120
            allTokensIn(alternative) -> 130
            category == query -> 200
            category.startsWith(query) -> 210
            // From the category band on, a phrase match and an all-tokens match share the same
            // rank.
            category.contains(query) || allTokensIn(category) -> 220
            shortDefinition.contains(query) || allTokensIn(shortDefinition) -> 300
            fullDefinition.contains(query) || allTokensIn(fullDefinition) -> 400
            references.contains(query) || allTokensIn(references) -> 500
            tags.contains(query) || allTokensIn(tags) -> 600
            else -> 700
        }

        val matchField: String
        val matchSnippet: String
        when {
            // A title match needs no snippet, because the title is already shown.
            rank < 100 -> {
                matchField = ""
                matchSnippet = ""
            }
            // Chooses the first field containing the phrase or any one token. This can name a
            // different field than the one that set the rank, e.g. rank 400 from the full
            // definition while the alternative holds one token.
            alternative.containsAny(query, tokens) -> {
                matchField = "Nama lain"
                matchSnippet = makeSnippet(candidate.alternative, query, tokens)
            }
            category.containsAny(query, tokens) -> {
                matchField = "Kategori"
                matchSnippet = makeSnippet(candidate.category, query, tokens)
            }
            shortDefinition.containsAny(query, tokens) -> {
                matchField = "Definisi singkat"
                matchSnippet = makeSnippet(candidate.shortDefinition, query, tokens)
            }
            fullDefinition.containsAny(query, tokens) -> {
                matchField = "Penjelasan"
                matchSnippet = makeSnippet(candidate.fullDefinition, query, tokens)
            }
            references.containsAny(query, tokens) -> {
                matchField = "Referensi ayat"
                matchSnippet = makeSnippet(candidate.references, query, tokens)
            }
            tags.containsAny(query, tokens) -> {
                matchField = "Tag"
                matchSnippet = makeSnippet(candidate.tags, query, tokens)
            }
            else -> {
                matchField = ""
                matchSnippet = ""
            }
        }

        return RankedCandidate(
            id = candidate.id,
            title = candidate.title,
            category = candidate.category,
            alternative = candidate.alternative,
            shortDefinition = candidate.shortDefinition,
            isFavorite = candidate.isFavorite,
            updatedAt = candidate.updatedAt,
            rank = rank,
            titleTokenHits = titleTokenHits,
            matchField = matchField,
            matchSnippet = matchSnippet
        )
    }

    private fun String.containsAny(query: String, tokens: List<String>): Boolean {
        return contains(query) || tokens.any { contains(it) }
    }

    /**
     * Example: "<b>Kemah</b>&amp;nbsp;Suci" becomes " Kemah &nbsp;Suci" after stripHtml, and then
     * "kemah suci" after the replacements here, which decode the "&nbsp;" that stripHtml leaves
     * behind.
     */
    private fun normalize(value: String): String {
        return value.stripHtml().lowercase(Locale.ROOT)
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Script and style blocks are removed with their contents before other tags. Tags become
     * spaces so that neighbouring words stay apart. &amp; is decoded last, so "&amp;nbsp;" ends as
     * "&nbsp;" rather than a space.
     */
    private fun String.stripHtml(): String {
        // Only these four entities are decoded; others such as &lt; stay as written.
        return replace(Regex("(?is)<script.*?</script>"), " ")
            .replace(Regex("(?is)<style.*?</style>"), " ")
            .replace(Regex("(?s)<[^>]+>"), " ")
            .replace("&nbsp;", " ")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&amp;", "&")
    }

    /**
     * Returns a window of up to 124 characters around the first match, looked up in the stripped
     * original text. Example: a match at index 100 in 300 characters gives start 38 and end 162,
     * wrapped as "…text…". With no match, index 0 gives the first 62 characters.
     */
    private fun makeSnippet(value: String, query: String, tokens: List<String>): String {
        val clean = value.stripHtml().replace(Regex("\\s+"), " ").trim()
        if (clean.isEmpty()) return ""
        val lower = clean.lowercase(Locale.ROOT)
        // The full phrase is preferred; otherwise the earliest position of any token is used.
        val index = lower.indexOf(query).takeIf { it >= 0 }
            ?: tokens.map { lower.indexOf(it) }.filter { it >= 0 }.minOrNull()
            ?: 0
        val start = (index - 62).coerceAtLeast(0)
        val end = (index + 62).coerceAtMost(clean.length)
        val prefix = if (start > 0) "…" else ""
        val suffix = if (end < clean.length) "…" else ""
        return prefix + clean.substring(start, end).trim() + suffix
    }

    /**
     * Returns null when no row has this id; a NULL category_id stays null instead of becoming 0.
     */
    fun getTerm(id: Int): OfflineTerm? {
        readableDatabase.rawQuery(
            """
            SELECT id, category_id, category_name, title, slug, alternative,
                   short_definition, full_definition, references_text, tags,
                   related_ids, creator_name, editor_name, updated_at, is_favorite
            FROM terms WHERE id=? LIMIT 1
            """.trimIndent(),
            arrayOf(id.toString())
        ).use { cursor ->
            return if (cursor.moveToFirst()) OfflineTerm(
                id = cursor.getInt(0),
                categoryId = if (cursor.isNull(1)) null else cursor.getInt(1),
                categoryName = cursor.getString(2).orEmpty(),
                title = cursor.getString(3).orEmpty(),
                slug = cursor.getString(4).orEmpty(),
                alternative = cursor.getString(5).orEmpty(),
                shortDefinition = cursor.getString(6).orEmpty(),
                fullDefinition = cursor.getString(7).orEmpty(),
                referenceText = cursor.getString(8).orEmpty(),
                tags = cursor.getString(9).orEmpty(),
                relatedIds = cursor.getString(10).orEmpty(),
                creatorName = cursor.getString(11).orEmpty(),
                editorName = cursor.getString(12).orEmpty(),
                updatedAt = cursor.getString(13).orEmpty(),
                isFavorite = cursor.getInt(14) == 1
            ) else null
        }
    }

    /**
     * Example: "5, x,3,5,9,12" gives [5, 3, 9]. Non-numbers are skipped, duplicates removed, and
     * at most three ids kept, in list order.
     */
    fun getRelatedTerms(idsCsv: String): List<OfflineTermSummary> {
        val ids = idsCsv.split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .distinct()
            .take(3)
        if (ids.isEmpty()) return emptyList()

        val termsById = mutableMapOf<Int, OfflineTermSummary>()
        // Builds one ? per id, so the id values are bound as arguments.
        val placeholders = ids.joinToString(",") { "?" }
        readableDatabase.rawQuery(
            """
            SELECT id, title, category_name, alternative, short_definition,
                   is_favorite, updated_at
            FROM terms WHERE id IN ($placeholders)
            """.trimIndent(),
            ids.map { it.toString() }.toTypedArray()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val item = OfflineTermSummary(
                    id = cursor.getInt(0),
                    title = cursor.getString(1).orEmpty(),
                    categoryName = cursor.getString(2).orEmpty(),
                    alternative = cursor.getString(3).orEmpty(),
                    shortDefinition = cursor.getString(4).orEmpty(),
                    isFavorite = cursor.getInt(5) == 1,
                    updatedAt = cursor.getString(6).orEmpty()
                )
                termsById[item.id] = item
            }
        }
        // Rebuilds the list in CSV order, since IN returns rows in no fixed order; ids with no
        // stored term are dropped.
        return ids.mapNotNull { termsById[it] }
    }

    /**
     * Raw row fields, still containing HTML, as fetched by the search SQL before ranking.
     */
    private data class SearchCandidate(
        val id: Int,
        val title: String,
        val category: String,
        val alternative: String,
        val shortDefinition: String,
        val fullDefinition: String,
        val references: String,
        val tags: String,
        val isFavorite: Boolean,
        val updatedAt: String
    )

    /**
     * A candidate with its rank band, title token count and snippet data, so searchTerms can sort
     * and map it without rescoring.
     */
    private data class RankedCandidate(
        val id: Int,
        val title: String,
        val category: String,
        val alternative: String,
        val shortDefinition: String,
        val isFavorite: Boolean,
        val updatedAt: String,
        val rank: Int,
        val titleTokenHits: Int,
        val matchField: String,
        val matchSnippet: String
    )
}
