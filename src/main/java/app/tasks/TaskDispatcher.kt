/*
 * One Runnable carries many deferred actions, and the int kind fixed at construction picks one
 * branch of run(). That branch casts first and second to the types it expects and acts on them.
 * The branches finish a scheduled job, deliver a task result or its error, run a command and then
 * advance a serial executor, or poll a server for location-tracking status. Others answer a web
 * page's media permission request, hook back navigation at creation, notify work listeners, or
 * fill lazy holders, queues and futures. Instances share no state, a kind that does not match its
 * argument types fails with ClassCastException only when run executes, and every kind other than 0
 * to 14 reaches the callable branch.
 */
package app.tasks

import android.Manifest
import android.app.job.JobParameters
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Process
import android.os.StrictMode
import android.webkit.PermissionRequest
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.work.WorkInfo
import androidx.work.impl.utils.futures.SettableFuture
import app.backnav.BackNavigationBridge
import app.bridge.LocationPollTask
import app.bridge.LocationUploadTask
import callback.ResultCallback
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.bririlix.minierp.BackgroundLocationService
import com.bririlix.minierp.MainActivity
import events.EventPayload
import executor.SerialExecutor
import fonts.FontCallback
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.Callable
import listeners.EventListener
import org.json.JSONObject
import polling.RetryRunnable
import producer.TaskResult
import providers.LazyHolder
import providers.PendingQueue
import scheduling.Scheduler
import suppliers.ValueSupplier
import tags.TagStore
import threads.PriorityTask
import work.WorkQueue
import work.WorkRequest
import work.WorkSpec
import work.WorkSpecHolder

/** Runnable whose [kind] selects the deferred task that runs with [first] and [second]. */
class TaskDispatcher(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            // The false argument tells the job scheduler that this job does not need to be
            // rescheduled.
            0 -> (first as JobInfoSchedulerService).jobFinished(second as JobParameters, false)
            1 -> {
                val callback = second as ResultCallback
                val task = first as TaskResult?
                try {
                    // If first is null, the !! throws inside the try, so a missing result is
                    // passed to errorSink.reject just like an exception thrown by onResult.
                    callback.onResult(task!!.value)
                } catch (e: Exception) {
                    callback.errorSink.reject(e)
                }
            }
            2 -> {
                val command = first as Runnable
                val executor = second as SerialExecutor
                try {
                    command.run()
                } finally {
                    // The finally block makes the executor schedule its next command even when
                    // this one throws, so one failure cannot stall the serial queue.
                    executor.scheduleNext()
                }
            }
            3 -> {
                val service = first as BackgroundLocationService
                val checkInProgress = service.statusCheckInProgress
                val handler = service.handler
                val nextCheck = second as RetryRunnable
                try {
                    val response = service.sendToServer(JSONObject().put("action", "status"))
                    val code = response.code
                    // An auth rejection skips body parsing and posts a LocationUploadTask with
                    // code 2 instead of a poll result.
                    if (code == 401 || code == 403) {
                        handler.post(LocationUploadTask(service, 2))
                    } else {
                        val body = response.json
                        // Tracking counts as active only for a 2xx status with both flags true, so
                        // a 200 reply with ok true but no tracking_active yields false.
                        val active = code in 200..299 && body.optBoolean("ok") && body.optBoolean("tracking_active")
                        val title = body.optString("shift_title", "\u0634\u06cc\u0641\u062a \u062c\u0627\u0631\u06cc")
                        val skipReason = body.optString("skip_reason")
                        // When tracking_until is absent or not an ISO offset date-time, the parse
                        // throws and runCatching turns untilMillis into 0.
                        val untilMillis =
                            runCatching {
                                OffsetDateTime.parse(body.optString("tracking_until")).toInstant().toEpochMilli()
                            }.getOrDefault(0L)
                        handler.post(LocationPollTask(service, active, untilMillis, title, skipReason))
                    }
                } catch (e: Exception) {
                    // Any exception from the request or from reading its reply ends up here and
                    // posts code 3 instead of a poll result.
                    handler.post(LocationUploadTask(service, 3))
                } finally {
                    // The cleanup and the next check run on every outcome, so another status check
                    // always follows 600000 ms (ten minutes) later.
                    checkInProgress.set(false)
                    service.finishStatusCheck()
                    handler.postDelayed(nextCheck, 600000L)
                }
            }
            4 -> {
                val activity = first as MainActivity
                val url = activity.binding.webView.url
                val pageUri = if (url != null) Uri.parse(url) else null
                val request = second as PermissionRequest
                // Media is allowed only when the request origin passes isErpUri and the page's
                // current URL passes isAllowedUri, and a page with no URL is always denied.
                val allowMedia =
                    MainActivity.isErpUri(request.origin) && pageUri != null && MainActivity.isAllowedUri(pageUri)
                val requested = request.resources.toSet()
                val supported =
                    arrayOf(
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    ).toSet()
                // The whole request is denied unless every resource in it is audio or video
                // capture, so a request for audio plus any other resource gets nothing.
                if (!allowMedia || requested.isEmpty() || !supported.containsAll(requested)) {
                    request.deny()
                } else {
                    // This collects only the Android runtime permissions that are still missing
                    // for the resources actually requested.
                    val needed =
                        buildList {
                            if (
                                requested.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                add(Manifest.permission.RECORD_AUDIO)
                            }
                            if (
                                requested.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                add(Manifest.permission.CAMERA)
                            }
                        }
                    if (needed.isEmpty()) {
                        // When nothing is missing, the request is granted every resource it asked
                        // for.
                        request.grant(request.resources)
                    } else {
                        // An earlier request still waiting is denied before it is replaced, so
                        // only one request at a time waits on the launcher's result.
                        activity.permissionRequest?.deny()
                        activity.permissionRequest = request
                        activity.permissionLauncher.launch(needed.toTypedArray())
                    }
                }
            }
            5 -> {
                val activity = first as ComponentActivity
                val dispatcher = second as OnBackPressedDispatcher
                // A newly added lifecycle observer also receives the events up to the current
                // state, so the back-invoked dispatcher is still set if the activity has already
                // been created.
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_CREATE) {
                        dispatcher.setOnBackInvokedDispatcher(BackNavigationBridge.getBackInvokedDispatcher(activity))
                    }
                }
                activity.lifecycle.addObserver(observer)
            }
            6 -> {
                val command = second as Runnable
                // This branch does the same as kind 2, but the argument order is swapped: the
                // executor is first and the command is second.
                val executor = first as SerialExecutor
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            7 -> {
                val queue = first as WorkQueue
                val state = second as WorkInfo.State?
                synchronized(queue.lock) {
                    for (listener in queue.listeners) {
                        listener.notify(state, false)
                    }
                }
            }
            8 -> (first as Scheduler).backend.schedule(second as WorkRequest?, 3)
            9 -> {
                // Listeners receive the payload data in list order, and an element that is not an
                // EventListener throws and stops the rest.
                for (listener in first as List<*>) {
                    (listener as EventListener).onEvent((second as EventPayload).data)
                }
            }
            10 -> {
                // The UUID's string form is stored as the tag on the work spec.
                val id = (second as UUID).toString()
                TagStore.addTag(first as WorkSpec?, id)
            }
            11 -> (first as FontCallback).onFontLoaded(second as Typeface?)
            12 -> {
                val holder = first as LazyHolder
                val supplier = second as ValueSupplier?
                if (holder.state !== LazyHolder.UNSET) error("provide() can be called only once.")

                // Takes the pending handler and publishes the supplier under the holder's lock.
                val handler =
                    synchronized(holder) {
                        val pending = holder.pending
                        holder.pending = null
                        holder.state = supplier
                        pending
                    }
                // The waiting handler, if any, gets the supplier.
                handler?.invoke(supplier)
            }
            13 -> {
                val queue = first as PendingQueue
                val supplier = second as ValueSupplier
                synchronized(queue) {
                    // A null valueList means no value list exists yet, so the supplier is parked
                    // until it does; otherwise its value is fetched at once while the lock is
                    // held.
                    if (queue.valueList == null) {
                        queue.pendingList.add(supplier) // Park
                    } else {
                        queue.valueList.add(supplier.get()) // Immediate
                    }
                }
            }
            14 -> {
                val task = first as PriorityTask
                // The priority and StrictMode policy are applied to the current thread and stay in
                // effect after the runnable returns.
                Process.setThreadPriority(task.priority)
                task.policy?.let { StrictMode.setThreadPolicy(it) }
                (second as Runnable).run()
            }
            else -> {
                val callable = first as Callable<*>?
                val future = (second as WorkSpecHolder).future as SettableFuture<Any?>
                // A null callable or an exception from call completes the future exceptionally,
                // but an Error is not caught and leaves the future unset.
                try {
                    future.set(callable!!.call())
                } catch (ex: Exception) {
                    future.setException(ex)
                }
            }
        }
    }
}
