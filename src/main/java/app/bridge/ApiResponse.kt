/*
 * Pairs a numeric response code with its JSON body.
 */
package app.bridge

import org.json.JSONObject

data class ApiResponse(@JvmField val code: Int, @JvmField val json: JSONObject)
