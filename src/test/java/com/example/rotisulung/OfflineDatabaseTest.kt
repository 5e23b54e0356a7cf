/*
 * Tests OfflineDatabase directly on Robolectric's SQLite: whole-store replacement by sync,
 * including rollback on failure, search ranking, match fields and snippets, related-id lookup,
 * upgrading a version-1 file, and clearing. The helpers build payloads in the sync wire format,
 * with one fixed category. The database is closed after each test.
 */
package com.example.rotisulung

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineDatabaseTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The upgrade test writes its version-1 file after this line and before its first
     * readableDatabase call, so it relies on the file not being opened here.
     */
    private val db = OfflineDatabase(context)

    @After
    fun close() = db.close()

    private fun term(id: Int, vararg fields: Pair<String, Any?>) = JSONObject(mapOf("id" to id, *fields))

    /**
     * Every payload carries category 1, so categoryCount shows whether a failed sync left the
     * categories table untouched.
     */
    private fun payload(vararg terms: JSONObject, syncedAt: String = "2026-01-01 10:00") = JSONObject()
        .put("synced_at", syncedAt)
        .put("categories", JSONArray().put(JSONObject().put("id", 1).put("nama_kategori", "Ibadah")))
        .put("terms", JSONArray(terms.toList()))

    /**
     * Reads the categories table with raw SQL.
     */
    private fun categoryCount() =
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM categories", null).use { it.moveToFirst(); it.getInt(0) }

    private fun ids(query: String) = db.searchTerms(query).map { it.id }

    // --- sync ---

    @Test
    fun failedSyncKeepsStoredData() {
        assertTrue(db.replaceFromSync(payload(term(1, "judul" to "Kemah Suci"))))

        // This payload has no "terms" array, so the sync must fail.
        assertFalse(db.replaceFromSync(JSONObject().put("synced_at", "later").put("categories", JSONArray())))
        // Two terms with id 2 must also make the whole sync fail.
        assertFalse(db.replaceFromSync(payload(term(2), term(2), syncedAt = "later")))

        // After both failures the first sync's term, category and timestamp all remain, so a
        // failed sync writes nothing.
        assertEquals(1, db.termCount())
        assertEquals(1, categoryCount())
        assertEquals("Kemah Suci", db.getTerm(1)?.title)
        assertNull(db.getTerm(2))
        assertEquals("2026-01-01 10:00", db.getLastSync())
    }

    @Test
    fun nullOrMissingCategoryIdIsNull() {
        // An explicit null, a missing key and a real id must give null, null and 1.
        db.replaceFromSync(payload(term(1, "kategori_id" to null), term(2), term(3, "kategori_id" to 1)))

        assertNull(db.getTerm(1)!!.categoryId)
        assertNull(db.getTerm(2)!!.categoryId)
        assertEquals(1, db.getTerm(3)!!.categoryId)
    }

    @Test
    fun secondSyncReplacesFirst() {
        db.replaceFromSync(payload(term(1), term(2)))
        assertTrue(db.replaceFromSync(payload(term(3, "judul" to "Mezbah"), syncedAt = "2026-02-01")))

        assertEquals(1, db.termCount())
        assertNull(db.getTerm(1))
        assertEquals("Mezbah", db.getTerm(3)!!.title)
        assertEquals("2026-02-01", db.getLastSync())
    }

    // --- search ---

    @Test
    fun searchRanksByTierAndNamesTheMatchedField() {
        // Terms go in with ids in reverse order, so the result order must come from ranking. Terms
        // 1 to 5 match in the title, from an exact match that ignores case and extra spaces down
        // to words split between title and short definition. Terms 6 to 11 find the phrase in
        // alternative, category, short definition, full definition, references and tags. Term 12
        // has it only in an HTML attribute, and term 13 does not match.
        db.replaceFromSync(payload(
            term(13, "judul" to "Musa"),
            term(12, "judul" to "Tirai", "definisi_lengkap" to "<span title=\"kemah suci\">kain</span>"),
            term(11, "judul" to "Imam", "tag" to "kemah,suci"),
            term(10, "judul" to "Harun", "referensi_ayat" to "Kel 40:2 (kemah suci)"),
            term(9, "judul" to "Mezbah", "definisi_lengkap" to "Berdiri di depan kemah suci"),
            term(8, "judul" to "Tabut", "definisi_singkat" to "Disimpan di dalam <b>kemah</b> suci"),
            term(7, "judul" to "Ruang Mahakudus", "nama_kategori" to "Kemah Suci"),
            term(6, "judul" to "Tabernakel", "nama_alternatif" to "Kemah Suci"),
            term(5, "judul" to "Kemah Pertemuan", "definisi_singkat" to "tempat yang suci"),
            term(4, "judul" to "Perkakas Suci Kemah"),
            term(3, "judul" to "Pelataran Kemah Suci"),
            term(2, "judul" to "Kemah Suci Musa"),
            term(1, "judul" to "Kemah  SUCI")
        ))

        val results = db.searchTerms(" kemah   Suci ")

        // Title hits leave matchField empty, and so does term 12, whose phrase disappears with the
        // markup.
        assertEquals((1..12).toList(), results.map { it.id })
        assertEquals(
            listOf("", "", "", "", "", "Nama lain", "Kategori", "Definisi singkat", "Penjelasan",
                "Referensi ayat", "Tag", ""),
            results.map { it.matchField }
        )
        // results[7] is term 8, and its <b> tags are gone from the snippet.
        assertEquals("Disimpan di dalam kemah suci", results[7].matchSnippet)
    }

    @Test
    fun searchTieBreaksOnTitleHitsThenUpdatedAtThenTitle() {
        db.replaceFromSync(payload(
            term(1, "judul" to "Air Hujan", "definisi_singkat" to "suci mutlak", "updated_at" to "2026-02-01"),
            term(2, "judul" to "Mutlak", "definisi_singkat" to "air suci", "updated_at" to "2026-03-01"),
            term(3, "judul" to "air biasa", "definisi_singkat" to "suci mutlak", "updated_at" to "2026-02-01"),
            term(4, "judul" to "Air Suci", "definisi_singkat" to "mutlak", "updated_at" to "2026-01-01")
        ))

        // Term 4 has two query words in its title and the others have one. Term 2 beats 3 and 1 by
        // its newer updated_at. Term 3 beats 1 on title compared without case, since "air biasa"
        // comes before "air hujan". A case-sensitive compare would put "Air Hujan" first.
        assertEquals(listOf(4, 2, 3, 1), ids("air suci mutlak"))
    }

    @Test
    fun snippetIsAWindowAroundTheFirstMatch() {
        // Once the <p> tags are removed, the text is 300 characters and "kemah" starts at index
        // 100. The expected window is characters 38 to 161, which is 62 before the match and 52
        // after the phrase, with an ellipsis on each cut side.
        val text = "a".repeat(99) + " kemah suci " + "b".repeat(189)
        db.replaceFromSync(payload(term(1, "judul" to "Tirai", "definisi_lengkap" to "<p>$text</p>")))

        val hit = db.searchTerms("kemah suci").single()

        assertEquals("Penjelasan", hit.matchField)
        assertEquals("…" + text.substring(38, 162) + "…", hit.matchSnippet)
    }

    @Test
    fun blankQueryListsEveryTermNewestFirst() {
        db.replaceFromSync(payload(
            term(1, "judul" to "B", "updated_at" to "2026-01-01"),
            term(2, "judul" to "Tanpa tanggal"),
            term(3, "judul" to "C", "updated_at" to "2026-03-01"),
            term(4, "judul" to "a", "updated_at" to "2026-01-01")
        ))

        // A blank query returns every term. Term 3 has the newest date. Terms 4 and 1 share a date
        // and sort by title without case, so "a" comes before "B". Term 2 has no date and comes
        // last.
        assertEquals(listOf(3, 4, 1, 2), ids("  "))
    }

    // --- related ---

    @Test
    fun relatedTermsKeepCsvOrderAndDropMissingIds() {
        db.replaceFromSync(payload(term(2), term(3), term(5), term(9)))

        // The space before "x" is trimmed, "x" is skipped and the repeated 5 appears once. The
        // expected list ends at 9 and leaves out id 2, even though id 2 was synced.
        assertEquals(listOf(5, 3, 9), db.getRelatedTerms("5, x,3,5,9,2").map { it.id })
        // Id 7 was never synced, so it is skipped, and the other ids keep the CSV order.
        assertEquals(listOf(3, 5), db.getRelatedTerms("7,3,5").map { it.id })
    }

    // --- upgrade and clear ---

    @Test
    fun versionOneDatabaseGetsIndexesAndKeepsRows() {
        // Builds the version-1 schema by hand in the file OfflineDatabase uses, with one row. It
        // then sets the version to 1, so opening db must take the upgrade path.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("kemah_suci_offline.db"), null).use { old ->
            old.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT NOT NULL)")
            old.execSQL("CREATE TABLE terms (id INTEGER PRIMARY KEY, category_id INTEGER, category_name TEXT, " +
                "title TEXT NOT NULL, slug TEXT NOT NULL, alternative TEXT, short_definition TEXT, " +
                "full_definition TEXT, references_text TEXT, tags TEXT, related_ids TEXT, image_path TEXT, " +
                "status TEXT, view_count INTEGER NOT NULL DEFAULT 0, creator_name TEXT, editor_name TEXT, " +
                "created_at TEXT, updated_at TEXT, is_favorite INTEGER NOT NULL DEFAULT 0)")
            old.execSQL("CREATE TABLE metadata (meta_key TEXT PRIMARY KEY, meta_value TEXT)")
            old.execSQL("INSERT INTO terms (id, title, slug) VALUES (7, 'Harun', 'harun')")
            old.version = 1
        }

        // Lists only the idx_terms_ indexes, sorted by name, so the expected list has a fixed
        // order.
        val indexes = db.readableDatabase.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='index' AND name LIKE 'idx_terms_%' ORDER BY name", null
        ).use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }

        assertEquals(listOf("idx_terms_alternative", "idx_terms_category", "idx_terms_title", "idx_terms_updated_at"), indexes)
        // The upgrade must keep the existing row.
        assertEquals("Harun", db.getTerm(7)!!.title)
    }

    @Test
    fun clearAllEmptiesTermsAndLastSync() {
        db.replaceFromSync(payload(term(1)))

        db.clearAll()

        assertEquals(0, db.termCount())
        // Clearing also resets the last sync to an empty string.
        assertEquals("", db.getLastSync())
    }
}
