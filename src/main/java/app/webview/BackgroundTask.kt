/*
 * Runs one of two background jobs chosen by tag, casting payload to the type that job needs. Tag 1
 * takes a MainActivity, asks the server's version endpoint for update info and, when an update is
 * offered, posts UpdateDialogTask to the UI thread at most once per calendar day unless the reply
 * marks it forced. Any other tag takes a File, uploads its text through AppUtils.postLog and
 * deletes it only when that returns true. Both paths swallow their failures and return Unit.
 */
package app.webview

import android.content.Context
import android.content.SharedPreferences
import app.provider.ValueProvider
import app.text.Charsets
import tech.norrirex.elementedu.MainActivity
import util.AppUtils
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class BackgroundTask(val payload: Any, val tag: Int) : ValueProvider, NativeEventTarget {
    override fun get(): Any {
        return when (tag) {
            1 -> {
                val activity = payload as MainActivity
                try {
                    val connection =
                        URL(AppUtils.serverUrl() + "/api/app/version?code=1").openConnection() as HttpURLConnection
                    val raw = try {
                        // Timeouts must be set before inputStream opens the connection; a network
                        // failure here returns Unit from get without touching the preferences.
                        connection.connectTimeout = 6000
                        connection.readTimeout = 6000
                        BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                    } catch (e: Exception) {
                        return Unit
                    } finally {
                        connection.disconnect()
                    }
                    val response = JSONObject(raw)
                    if (response.optBoolean("update")) {
                        val latest = response.getJSONObject("latest")
                        val force = response.optBoolean("force")
                        val prefs: SharedPreferences =
                            activity.getSharedPreferences("update", Context.MODE_PRIVATE)
                        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                        // The day stamp is saved before the dialog is posted, so a second check on
                        // the same day finds asked equal to today and skips it; force bypasses
                        // this gate.
                        if (force || !AppUtils.equalsSafe(prefs.getString("asked", ""), today)) {
                            prefs.edit().putString("asked", today).apply()
                            activity.runOnUiThread(UpdateDialogTask(activity, latest, force))
                        }
                    }
                } catch (e: Exception) {
                    // no update info
                }
                Unit
            }

            else -> {
                val file = payload as File
                try {
                    val text = InputStreamReader(file.inputStream(), Charsets.UTF_8).use { it.readText() }
                    if (AppUtils.postLog(text)) file.delete()
                } catch (e: Exception) {
                    // the file is kept when the upload fails
                }
                Unit
            }
        }
    }


    /**
     * Only valid when payload is a MainActivity, as it is for tag-1 tasks.
     */
    override fun forwardEvent(event: String?, id: String) {
        (payload as MainActivity).callPageFunction(event, id)
    }
}
