package app.bridge

import org.json.JSONObject

data class ApiResponse(val code: Int, val json: JSONObject)
