/*
 * Sends a problem report: the debug logs as DiagnosticReport's gzip body, POSTed to the report
 * server with the device id, the licence key and the user's note in headers. Only a Pro device
 * sends; the server's answer becomes the view model's ProblemReportState.
 */
package com.melnevio.presentation

import com.melnevio.data.DebugLog
import com.melnevio.diagnostics.DiagnosticReport
import com.melnevio.presentation.MainViewModel.ProblemReportState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant

/**
 * Holds one HttpClient shared by every send; send runs on the caller's thread and post runs on the
 * IO dispatcher.
 */
internal object ProblemReporter {
    /** Read at each send, so tests and runs against the stub can point it elsewhere. */
    private val baseUrl: String get() = System.getProperty("svd.report.url") ?: "https://reports.svd-app.example"
    /**
     * The 10 s limit covers only connecting; the whole exchange falls under the request's own 120
     * s timeout.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    fun send(vm: MainViewModel, note: String) {
        val state = vm._problemReportState
        // Returning while Sending stops a second click from starting a parallel upload.
        if (state.value is ProblemReportState.Sending) return
        when {
            !vm.licenseManager.isPro -> state.value = ProblemReportState.Error("reportErrorNoLicense")
            // The limit is checked before trimming, so surrounding whitespace counts toward it.
            note.length > DiagnosticReport.MAX_NOTE_CHARS -> state.value = ProblemReportState.Error("reportErrorNoteTooLong")
            else -> {
                // Sending is set before the launch, so a call that arrives meanwhile already sees
                // it and returns.
                state.value = ProblemReportState.Sending
                // post's result replaces Sending; post maps network and address failures to an
                // Error instead of throwing.
                vm.scope.launch(Dispatchers.IO) { state.value = post(vm, note.trim()) }
            }
        }
    }

    private fun post(vm: MainViewModel, note: String): ProblemReportState {
        val license = vm.licenseManager
        DebugLog.log("report", "sending problem report, note=${note.length} chars")
        val os = "${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}"
        val body = DiagnosticReport.build(DebugLog.dir, MainViewModel.APP_VERSION, os, Instant.now(), license.deviceId)
        val result = try {
            // trimEnd('/') makes a base ending in a slash still give one slash before v1/reports.
            // A malformed base makes URI.create throw IllegalArgumentException, which is caught
            // below. The note is URL-encoded for its header and left out when empty.
            val request = HttpRequest.newBuilder(URI.create("${baseUrl.trimEnd('/')}/v1/reports"))
                .timeout(Duration.ofSeconds(120))
                .header("Content-Type", "application/gzip")
                .header("X-Device-Id", license.deviceId)
                .apply { license.licenseKey?.let { header("X-License-Key", it) } }
                .apply { if (note.isNotEmpty()) header("X-Report-Note", URLEncoder.encode(note, Charsets.UTF_8)) }
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.gzip))
                .build()
            // Only the status is used, so the response body is discarded.
            when (val code = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()) {
                in 200..299 -> ProblemReportState.Sent
                // A rejected key shows the same message as having no licence.
                401, 403 -> ProblemReportState.Error("reportErrorNoLicense")
                429 -> ProblemReportState.Error("reportErrorRateLimited")
                503 -> ProblemReportState.Error("reportErrorUnavailable")
                else -> ProblemReportState.Error("reportErrorFailed").also { DebugLog.log("report", "server answered $code") }
            }
        } catch (e: IOException) {
            // HttpTimeoutException is an IOException, so a timeout also lands here.
            DebugLog.log("report", "unreachable: ${e.javaClass.simpleName} ${DebugLog.brief(e.message, 200)}")
            ProblemReportState.Error("reportErrorNetwork")
        } catch (e: IllegalArgumentException) {
            DebugLog.log("report", "bad report server address $baseUrl: ${e.message}")
            ProblemReportState.Error("reportErrorFailed")
        }
        // This line is logged whichever outcome was reached.
        DebugLog.log("report", "problem report (${body.plainSize} bytes, truncated=${body.truncated}): $result")
        return result
    }
}
