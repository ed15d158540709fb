/*
 * Keeps process-wide state in fields and provides static helpers for null checks, closing, log
 * reports, stream I/O and stack traces. The null checks throw NullPointerException whose trace
 * begins at the caller, and checkParameter names that caller through firstMethodInfo.
 * buildCrashLog shapes a size-bounded JSON report, while postLog POSTs any string to the serverUrl
 * base and returns true only on a 2xx reply.
 */
package util

import android.os.Build
import android.speech.tts.TextToSpeech
import app.core.SdkVersion
import app.reflect.SuppressedReflection
import app.text.Charsets
import app.text.Strings
import app.webview.NativeEventTarget
import java.io.Closeable
import java.io.FileOutputStream
import java.io.Reader
import java.io.Serializable
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.min
import org.json.JSONObject

object AppUtils {

    @JvmField @Volatile var eventTarget: NativeEventTarget? = null
    @JvmField var tts: TextToSpeech? = null

    /**
     * Volatile fields make single reads and writes visible across threads, but do not make
     * read-modify-write sequences atomic.
     */
    @JvmField @Volatile var ttsReady = false
    @JvmField @Volatile var ttsEngine: String = ""
    @JvmField @Volatile var koAvailable = false
    @JvmField @Volatile var enAvailable = false
    @JvmField @Volatile var currentLang: String = ""
    @JvmField @Volatile var ttsInitMs: Long = 0L
    @Volatile var pendingSpeech: String = ""
    var lastMessage: String = ""
    @Volatile var lastUpdateCheck: Long = 0L

    @Volatile var isShutdown: Boolean = false
    @Volatile var isInitialized: Boolean = false

    /**
     * Two nulls are equal, a null and a non-null are not, otherwise equals decides.
     */
    @JvmStatic fun equalsSafe(a: Serializable?, b: Serializable?): Boolean =
        if (a == null) b == null else a == b

    @JvmStatic fun Any?.requireNotNull(expression: String) {
        if (this == null) {
            val e = NullPointerException("$expression must not be null")
            // Strips this object's frames so the trace starts at the code that passed null.
            e.trimStackTrace()
            throw e
        }
    }

    @JvmStatic fun Any?.checkParameter(paramName: String) {
        if (this == null) {
            // firstMethodInfo gives the caller as its class name, a dot and its method name.
            val e = NullPointerException("Parameter specified as non-null is null: method ${firstMethodInfo()}, parameter $paramName")
            e.trimStackTrace()
            throw e
        }
    }

    @JvmStatic fun Closeable?.closeQuietly(cause: Throwable?) {
        if (this == null) return
        if (cause == null) {
            close()
        }
        else {
            try { close() }
            catch (e: Throwable) {
                // A throwable cannot suppress itself, so the same object is skipped.
                if (cause !== e) {
                    val sdkInt = SdkVersion.sdkInt
                    // When the SDK level is known and below KITKAT, the reflected method is used
                    // and the step is skipped if that method is null; an unknown level takes the
                    // direct call.
                    if (sdkInt != null && sdkInt < Build.VERSION_CODES.KITKAT) SuppressedReflection.addSuppressedMethod?.invoke(cause, e)
                    else cause.addSuppressed(e)
                }
            }
        }
    }

    @JvmStatic fun buildCrashLog(kind: String, message: String, stack: String): JSONObject {
        val data = JSONObject()
        data.put(
            "device",
            Strings.truncate("${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.SDK_INT})", 80)
        )
        data.put("appVersion", "1.0.0")
        // Unknown kinds collapse to crash, so a report passed kind "ui" is sent as "crash".
        data.put("kind", if (kind in listOf("crash", "webview", "tts", "network")) kind else "crash")
        data.put("message", Strings.truncate(message, 500))
        data.put("stack", Strings.truncate(stack, 4000))
        // Local time with a numeric zone offset such as +0900 appended.
        data.put("at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date()))
        return data
    }

    /**
     * The learning server's base URL. The system property elementedu.server points it at another
     * server.
     */
    fun serverUrl(): String = System.getProperty("elementedu.server", "https://learning.example")

    /**
     * Errors from opening, connecting or writing propagate to the caller; only the status code
     * decides the return value.
     */
    @JvmStatic fun postLog(payload: String): Boolean {
        val conn = URL(serverUrl() + "/api/app/logs").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            return conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    }

    fun Reader.readText(): String {
        val buffer = StringWriter()
        val data = CharArray(8192)
        // Reads in 8192-char blocks until read returns -1; an empty reader yields an empty string,
        // and the reader is left open.
        var n = read(data)
        while (n >= 0) {
            buffer.write(data, 0, n)
            n = read(data)
        }
        return buffer.toString()
    }

    // Drops every frame up to and including the last one of this class.
    @JvmStatic @JvmName("sanitizeStackTrace") fun RuntimeException.trimStackTrace() {
        val lastFrom = AppUtils::class.java.name
        val trace = stackTrace
        // indexOfLast gives -1 when no frame matches, so copyOfRange keeps the whole trace.
        val lastIndex = trace.indexOfLast { it.className == lastFrom }
        stackTrace = trace.copyOfRange(lastIndex + 1, trace.size)
    }

    @JvmStatic fun FileOutputStream.writeText(text: String, charset: Charset) {
        if (text.length < 16384) {
            return write(text.toByteArray(charset))
        }
        // Large texts are encoded in chunks; a split surrogate pair is carried into the next chunk.
        val newEncoder = charset.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        val inCharBuffer = CharBuffer.allocate(8192)
        // Sized so one full input chunk always fits, e.g. UTF-8 at 3 bytes per char gives 24576
        // bytes, which is why encode can be required to underflow.
        val outByteBufferSize = ceil(newEncoder.maxBytesPerChar()).toInt() * 8192
        val outByteBuffer = ByteBuffer.allocate(outByteBufferSize)
        var leftover = 0
        var start = 0
        var end: Int
        while (start < text.length) {
            // With a carried char only 8191 new chars fit, copied from index 1; for a 20000-char
            // text whose first chunk ends in a high surrogate, chunks take 8192, 8191 and 3617 new
            // chars.
            end = min(8192 - leftover, text.length - start)
            val nextEnd = end + start
            text.toCharArray(inCharBuffer.array(), leftover, start, nextEnd)
            inCharBuffer.limit(end + leftover)
            // Only the last chunk lets the encoder replace a dangling surrogate instead of holding
            // it for more input.
            val endOfInput = nextEnd == text.length
            val r = newEncoder.encode(inCharBuffer, outByteBuffer, endOfInput)
            check(r.isUnderflow)
            leftover = 1
            write(outByteBuffer.array(), 0, outByteBuffer.position())
            // After underflow, a char left unconsumed is a high surrogate whose low half starts
            // the next chunk, so it moves to slot 0.
            if (inCharBuffer.position() != inCharBuffer.limit()) {
                inCharBuffer.put(0, inCharBuffer.get())
            } else {
                leftover = 0
            }
            inCharBuffer.clear()
            outByteBuffer.clear()
            start = nextEnd
        }
    }

    /**
     * Throws as reading the uninitialized lateinit webView would.
     */
    @JvmStatic fun throwWebNotInitialized(): Nothing =
        throw UninitializedPropertyAccessException("lateinit property webView has not been initialized")

    private fun firstMethodInfo(): String {
        val stackTraceElement = Thread.currentThread().stackTrace
        val name = AppUtils::class.java.name
        // Skips the first run of this object's frames, covering this method and checkParameter, to
        // land on the first outside caller.
        var index = stackTraceElement.indexOfFirst { it.className == name } + 1
        while (index < stackTraceElement.size && stackTraceElement[index].className == name) {
            index++
        }
        val e = stackTraceElement[index]
        return "${e.className}.${e.methodName}"
    }

}
