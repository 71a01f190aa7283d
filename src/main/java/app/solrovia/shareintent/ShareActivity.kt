package app.solrovia.shareintent

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import java.io.File

/**
 * Activity without UI that receives an incoming Android share: it copies every shared file into
 * the app cache and posts a [ShareBus] event with the shared text, subject and the cached
 * `file://` URIs (plus their mime types, names and sizes).
 */
class ShareActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Skipped when the activity is recreated with saved state, so one share isn't posted twice;
    // any other action just finishes.
    if (savedInstanceState == null &&
            (intent?.action == Intent.ACTION_SEND || intent?.action == Intent.ACTION_SEND_MULTIPLE)
    ) {
      // Read the shared streams off the main thread (file-backed reads can block).
      Thread {
            ShareBus.post(buildSharePayload(applicationContext, intent))
            // The activity finishes only after the event has been posted.
            finish()
          }
          .start()
      // Returns so the finish below doesn't run before the worker thread is done.
      return
    }

    finish()
  }

  companion object {
    /**
     * Build the payload map from a share intent: text/subject/title strings plus one
     * `{uri, name, type, size}` for every shared file, with each file's bytes copied into a fresh
     * cache subdirectory (the payload's `dir`) under the app cache.
     */
    fun buildSharePayload(
        context: Context,
        intent: Intent
    ): Map<String, Any?> {
      // Shared bytes are copied into a fresh subdirectory of the app cache.
      val shareDir = File(context.cacheDir, "shared/${System.currentTimeMillis()}").apply {
        // If this fails, each copy throws and that file is dropped by the catch below.
        mkdirs()
      }

      // Shared streams come from `EXTRA_STREAM`; when there are none and the share isn't text,
      // the `ClipData` items are used instead. Only `content://` URIs are kept, each once.
      val rawStreams: List<Uri> =
          if (intent.action == Intent.ACTION_SEND_MULTIPLE)
              // A missing stream list counts as empty.
              intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
          else listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

      val streams: List<Uri> =
          rawStreams
              .ifEmpty {
                // Text shares without streams stay empty; ClipData is not consulted for them.
                if (intent.type?.startsWith("text/") == true) rawStreams
                else {
                  val clip = intent.clipData
                  buildList {
                    if (clip != null) {
                      for (i in 0 until clip.itemCount) {
                            // ClipData items that carry only text have no URI and are skipped.
                            clip.getItemAt(i).uri?.let { add(it) }
                          }
                    }
                  }
                }
              }
              .filter { it.scheme == ContentResolver.SCHEME_CONTENT }
              .distinct()

      val files: List<Map<String, Any?>> =
          streams.mapIndexedNotNull { index, uri ->
            try {
              var name: String? = null
              // -1 means the provider gave no size, so the copied byte count is used instead.
              var size = -1L
              context.contentResolver
                  .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                  ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                      // A provider may omit either column, and getColumnIndex then returns -1.
                      cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                          .takeIf { it >= 0 }
                          ?.let { name = cursor.getString(it) }
                      cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let {
                        if (!cursor.isNull(it)) size = cursor.getLong(it)
                      }
                    }
                  }

              // Files are named by stream index, which is unique after distinct(); indexes of
              // dropped files leave gaps.
              val copied = File(shareDir, index.toString())
              // A null stream drops the entry; otherwise this holds the number of bytes copied.
              val copiedBytes =
                  context.contentResolver.openInputStream(uri)?.use { input ->
                    copied.outputStream().use { output -> input.copyTo(output) }
                  } ?: return@mapIndexedNotNull null

              mapOf(
                  "uri" to Uri.fromFile(copied).toString(),
                  "name" to (name ?: uri.lastPathSegment ?: "file"),
                  "type" to
                      (context.contentResolver.getType(uri) ?: intent.type ?: "application/octet-stream"),
                  "size" to (if (size >= 0) size else copiedBytes).toDouble())
            } catch (e: Exception) {
              // One unreadable file is logged and left out, while the other files are still
              // returned.
              Log.w("ShareIntent", "could not read a shared file", e)
              null
            }
          }

      return mapOf(
          "text" to intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
          "subject" to (intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: intent.getStringExtra(Intent.EXTRA_TITLE)),
          "dir" to Uri.fromFile(shareDir).toString(),
          "files" to files)
    }
  }
}
