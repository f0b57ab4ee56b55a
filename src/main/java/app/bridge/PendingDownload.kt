/*
 * Carries a download's URL, user agent, content disposition and MIME type.
 */
package app.bridge

data class PendingDownload(val url: String, val userAgent: String, val contentDisposition: String, val mimeType: String)
