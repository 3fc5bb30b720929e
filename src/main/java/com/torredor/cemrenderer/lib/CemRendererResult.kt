/*
 * Parses a result JSON string into typed fields, turning missing keys, empty strings and the -1
 * code into null.
 */
package com.torredor.cemrenderer.lib

import org.json.JSONObject

data class CemRendererResult(val type: ResultType, val code: Int?, val toolName: String?, val toolTitle: String?, val rootToolWorkflow: Boolean?, val message: String?) {

    override fun toString(): String {
        return "CemRendererResult(type=$type, code=$code, toolTitle=$toolTitle, rootToolWorkflow=$rootToolWorkflow, message=$message)"
    }

    companion object {
        fun fromJson(json: String): CemRendererResult {
            val obj = JSONObject(json)

            // A missing "type" key gives an empty string, which fromString maps to GENERAL_ERROR.
            val type = ResultType.fromString(obj.optString("type"))

            // A missing code, a non-numeric value and an explicit -1 all reach the fallback -1 and
            // so become null.
            var code: Int? = obj.optInt("code", -1)
            if (code == -1) {
                code = null
            }

            var toolName: String?
            var toolTitle: String?

            toolName = obj.optString("toolName", "")
            // An empty string counts as absent, so a key present with "" still yields null;
            // toolTitle and message follow the same rule.
            if (toolName.isEmpty()) {
                toolName = null
            }

            toolTitle = obj.optString("toolTitle", "")
            if (toolTitle.isEmpty()) {
                toolTitle = null
            }

            var rootToolWorkflow : Boolean?
            rootToolWorkflow = obj.opt("rootToolWorkflow") as? Boolean

            var message: String?
            message = obj.optString("message", "")
            if(message.isEmpty()) {
                message = null
            }

            return CemRendererResult(type, code, toolName, toolTitle, rootToolWorkflow, message)
        }
    }

}
