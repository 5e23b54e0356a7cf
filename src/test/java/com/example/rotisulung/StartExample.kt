package com.example.rotisulung

import android.webkit.WebView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=StartExample -Dsync=FILE -Dquery=TEXT`
 * (optional -Dterm=ID). It launches MainActivity and plays the page's part, calling the bridge
 * registered on the WebView as the page's JavaScript would. Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    private fun call(name: String, answer: Any?) = println("$name -> $answer")

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        println("loaded ${shadowOf(webView).lastLoadedUrl}")
        val page = shadowOf(webView).getJavascriptInterface("OfflineDatabase") as OfflineBridge

        val file = System.getProperty("sync")
        val query = System.getProperty("query").orEmpty()
        call("replaceFromSync($file)", page.replaceFromSync(File(file).readText()))
        call("getLastSync()", page.getLastSync())
        call("termCount()", page.termCount())
        val hits = page.searchTerms(query)
        call("searchTerms($query)", hits)
        val id = System.getProperty("term")?.toInt() ?: JSONArray(hits).optJSONObject(0)?.getInt("id")
        if (id != null) {
            val term = page.getTerm(id)
            call("getTerm($id)", term)
            val relatedIds = term?.let { JSONObject(it).getString("relatedIds") }.orEmpty()
            call("getRelatedTerms($relatedIds)", page.getRelatedTerms(relatedIds))
        }
        page.clearAll()
        call("clearAll()", "done")
        call("termCount()", page.termCount())
    }
}
