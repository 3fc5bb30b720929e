/*
 * Lists the outcome kinds a result can carry and maps the wire strings to them.
 */
package com.torredor.cemrenderer.lib

enum class ResultType() {
    OK, CANCELLED, GENERAL_ERROR, NETWORK_ERROR, SERVICE_ERROR, SESSION_ENDED ;

    /**
     * CANCELLED, OK and SESSION_ENDED are not errors.
     */
    fun isError(): Boolean {
        return this == GENERAL_ERROR
                || this == NETWORK_ERROR
                || this == SERVICE_ERROR
    }

    companion object {
        fun fromString(typeStr: String) : ResultType {
            var type: ResultType
            // Any unrecognized string, including empty, maps to GENERAL_ERROR; no case here
            // matches a string for it directly.
            when(typeStr) {
                "ok" -> type = ResultType.OK
                "cancelled" -> type = ResultType.CANCELLED
                "networkError" -> type = ResultType.NETWORK_ERROR
                "serviceError" -> type = ResultType.SERVICE_ERROR
                "sessionEnded" -> type = ResultType.SESSION_ENDED
                else -> type = ResultType.GENERAL_ERROR
            }
            return type
        }
    }

}
