package com.example.rotisulung

import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Hands the page each public call of OfflineDatabase under the same name. Lists and terms go out
 * as JSON text whose keys are the data classes' property names.
 */
class OfflineBridge(private val database: OfflineDatabase) {

    @JavascriptInterface
    fun replaceFromSync(json: String): Boolean {
        return try {
            database.replaceFromSync(JSONObject(json))
        } catch (e: JSONException) {
            false
        }
    }

    @JavascriptInterface
    fun getLastSync(): String = database.getLastSync()

    @JavascriptInterface
    fun termCount(): Int = database.termCount()

    @JavascriptInterface
    fun clearAll() = database.clearAll()

    @JavascriptInterface
    fun searchTerms(query: String): String = database.searchTerms(query).toJson()

    @JavascriptInterface
    fun getRelatedTerms(idsCsv: String): String = database.getRelatedTerms(idsCsv).toJson()

    /**
     * Returns null when no term has this id.
     */
    @JavascriptInterface
    fun getTerm(id: Int): String? = database.getTerm(id)?.toJson()?.toString()

    private fun List<Any>.toJson(): String = JSONArray(map { it.toJson() }).toString()

    // A data class's fields are its properties; a null categoryId stays a JSON null.
    private fun Any.toJson(): JSONObject {
        val json = JSONObject()
        for (field in javaClass.declaredFields) {
            field.isAccessible = true
            json.put(field.name, field.get(this) ?: JSONObject.NULL)
        }
        return json
    }
}
