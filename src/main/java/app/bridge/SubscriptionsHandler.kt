/*
 * In mode 0, turns subscription receipts into a JSON array and posts a script to the activity's
 * handler. The script dispatches them as a minilomezh:subscriptions DOM event. Other modes pass a
 * throwable to a FailureReceiver.
 */
package app.bridge

import callback.FailureReceiver
import com.bririlix.minierp.MainActivity
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionsHandler(
	val mode: Int,
	val receiver: Any
) : (Any?) -> Unit {
	override fun invoke(value: Any?) {
		when (mode) {
			0 -> {
				val subscriptions = value as List<StorePurchaseReceipt>
				val activity = receiver as MainActivity
				val arr = JSONArray()
				// Receipts whose JSON cannot be parsed are skipped
				for (item in subscriptions) {
					// Example: for three receipts where one has malformed JSON, the array holds
					// two objects, in their original order.
					runCatching { JSONObject(item.originalJson) }
						.getOrNull()
						?.let(arr::put)
				}
				val script = "window.dispatchEvent(new CustomEvent('minilomezh:subscriptions',{detail:" + arr +
					"}));"
				// The script runs through the handler, not during this call.
				activity.handler.post(ActivityActionRunnable(activity, script, 10))
			}
			else -> {
				val error = value as Throwable
				(receiver as FailureReceiver).onFailure(error)
			}
		}
	}
}
