/*
 * Holds the token, base URL and optional tool name; toJson writes them as one JSON object string,
 * and a null toolName is left out.
 */
package com.torredor.cemrenderer.lib

import org.json.JSONObject

data class CemRendererRequest(val token: String, val baseUrl: String, val toolName: String? = null) {

    fun toJson(): String {
        val obj = JSONObject()
        obj.put("token", this.token)
        obj.put("baseUrl", this.baseUrl)
        obj.put("toolName", this.toolName)
        return obj.toString()
    }

}
