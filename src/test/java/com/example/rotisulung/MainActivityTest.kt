/*
 * Launches MainActivity under Robolectric and checks the bridge it registers on its WebView,
 * calling it as the page's JavaScript would. Most tests first load the shared `sync` payload
 * through the bridge, then parse the JSON text the bridge returns and check keys named after the
 * data classes' properties.
 */
package com.example.rotisulung

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs the activity through onCreate, so the WebView is configured and the bridge is
     * registered before any test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!
    /**
     * The cast holds because MainActivity registers an OfflineBridge under the name
     * "OfflineDatabase".
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("OfflineDatabase") as OfflineBridge

    /**
     * Term 1 has a null kategori_id and related ids "2,9", and 9 is never synced; term 2's short
     * definition has HTML tags, which the search snippet must drop.
     */
    private val sync = """
        {"synced_at": "2026-12-01 08:00",
         "terms": [
           {"id": 1, "judul": "Kemah Suci", "kategori_id": null, "istilah_terkait_ids": "2,9",
            "updated_at": "2026-11-01"},
           {"id": 2, "judul": "Tabut Perjanjian", "kategori_id": 3, "nama_kategori": "Perkakas",
            "definisi_singkat": "Peti di dalam <b>kemah suci</b>", "updated_at": "2026-10-01"}
         ]}
    """

    @Test
    fun startShowsThePageWithTheBridge() {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)!!

        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("http://localhost:8080/", shadowOf(webView).lastLoadedUrl)
        // 40 is below 100, so the bar must be visible; at exactly 100 it must be GONE.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun syncTakesJsonText() {
        assertTrue(bridge.replaceFromSync(sync))
        // "not json" makes the JSONObject constructor throw JSONException, which the bridge turns
        // into false.
        assertFalse(bridge.replaceFromSync("not json"))
    }

    @Test
    fun syncStatusTellsLastSyncAndCount() {
        bridge.replaceFromSync(sync)

        assertEquals("2026-12-01 08:00", bridge.getLastSync())
        assertEquals(2, bridge.termCount())
    }

    @Test
    fun clearEmptiesTheStore() {
        bridge.replaceFromSync(sync)
        bridge.clearAll()

        assertEquals(0, bridge.termCount())
        assertEquals("", bridge.getLastSync())
    }

    @Test
    fun searchGivesSummariesAsJson() {
        bridge.replaceFromSync(sync)

        val hits = JSONArray(bridge.searchTerms("kemah suci"))

        // Both terms match: term 1 through its title, ranked first, and term 2 only through its
        // short definition, which is named in matchField.
        assertEquals(2, hits.length())
        assertEquals("Kemah Suci", hits.getJSONObject(0).getString("title"))
        val second = hits.getJSONObject(1)
        assertEquals("Perkakas", second.getString("categoryName"))
        assertEquals("Definisi singkat", second.getString("matchField"))
        // The snippet has the <b> tags removed.
        assertEquals("Peti di dalam kemah suci", second.getString("matchSnippet"))
    }

    @Test
    fun detailGivesTermAsJsonOrNull() {
        bridge.replaceFromSync(sync)

        val term = JSONObject(bridge.getTerm(1)!!)

        // A null categoryId goes out as JSONObject.NULL, so the key is present and holds null.
        assertTrue(term.isNull("categoryId"))
        assertEquals("2,9", term.getString("relatedIds"))
        assertEquals(3, JSONObject(bridge.getTerm(2)!!).getInt("categoryId"))
        // Id 5 was never synced, so getTerm returns a real null, not JSON text.
        assertNull(bridge.getTerm(5))
    }

    @Test
    fun relatedGivesSummariesAsJson() {
        bridge.replaceFromSync(sync)

        val related = JSONArray(bridge.getRelatedTerms("2,9"))

        // Of "2,9" only id 2 exists, so 9 is dropped.
        assertEquals(1, related.length())
        assertEquals("Tabut Perjanjian", related.getJSONObject(0).getString("title"))
    }
}
