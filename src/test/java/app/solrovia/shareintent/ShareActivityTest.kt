/*
 * Robolectric tests of ShareActivity: each shares an intent, waits for the activity to finish,
 * then listens on ShareBus and checks the payload. Files are served as bytes registered with the
 * shadow content resolver, and NamingProvider, where set up, names and sizes them. share turns
 * each file entry into name, copied text and size after checking the copy lies under the payload's
 * dir, so one equality covers all three.
 */
package app.solrovia.shareintent

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.Intent.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

// Names and sizes the files; their bytes are registered with the content resolver.
class NamingProvider : ContentProvider() {
  override fun onCreate() = true
  /**
   * Every query gets the same single row whatever URI or columns are asked for, so any docs file
   * is notes.txt of size 5.
   */
  override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("notes.txt", 5L)) }
  override fun getType(uri: Uri) = "text/plain"
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
  private val payloads = LinkedBlockingQueue<Map<String, Any?>>()

  @After
  fun stopListening() {
    // ShareBus is global; clearing the listener makes the next test's share wait in pending, as on
    // a cold start.
    ShareBus.listener = null
  }

  private fun serve(uri: String, text: String) = Uri.parse(uri).also {
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(it, text.byteInputStream())
  }

  // Shares before anything listens, as a share that starts the app does; returns the files' name, bytes and size.
  private fun share(intent: Intent): Map<String, Any?>? {
    val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
    // Up to 500 rounds of 10 ms, about 5 seconds; once the activity is finishing, the remaining
    // rounds do nothing.
    repeat(500) { if (!activity.isFinishing) Thread.sleep(10) }
    assertTrue(activity.isFinishing)
    // Setting the listener hands over any payload waiting in ShareBus's pending list.
    ShareBus.listener = { payloads.put(it) }
    // If no payload arrives within 200 ms, nothing was posted and share returns null.
    val payload = payloads.poll(200, TimeUnit.MILLISECONDS) ?: return null
    val files = (payload["files"] as List<*>).map { it as Map<*, *>
      assertTrue((it["uri"] as String).startsWith(payload["dir"] as String))
      listOf(it["name"], File(Uri.parse(it["uri"] as String).path!!).readText(), it["size"])
    }
    return payload + ("files" to files)
  }

  @Test
  fun sendCopiesTheFileWithTheProvidersNameAndSize() {
    Robolectric.setupContentProvider(NamingProvider::class.java, "docs")
    val intent = Intent(ACTION_SEND).setType("text/plain").putExtra(EXTRA_STREAM, serve("content://docs/1", "hello"))
    val payload = share(intent.putExtra(EXTRA_TEXT, "look").putExtra(EXTRA_SUBJECT, "notes"))!!
    // Sizes come back as Double, so 5 is expected as 5.0.
    assertEquals(listOf("look", "notes", listOf(listOf("notes.txt", "hello", 5.0))), listOf(payload["text"], payload["subject"], payload["files"]))
  }

  @Test
  fun sendMultipleKeepsEachReadableContentFileOnce() {
    val a = serve("content://files/a.txt", "first")
    // Five streams, two files expected: the file: URI is dropped, a is kept once, gone has no
    // bytes; with no files provider, names are last segments and sizes byte counts (first 5,
    // second 6).
    val streams = arrayListOf(a, Uri.fromFile(File("/etc/hostname")), a, Uri.parse("content://files/gone"), serve("content://files/b", "second"))
    val payload = share(Intent(ACTION_SEND_MULTIPLE).setType("*/*").putExtra(EXTRA_STREAM, streams))!!
    assertEquals(listOf(listOf("a.txt", "first", 5.0), listOf("b", "second", 6.0)), payload["files"])
  }

  @Test
  fun textShareHasNoFiles() {
    // With no EXTRA_SUBJECT, EXTRA_TITLE is expected as the subject.
    val payload = share(Intent(ACTION_SEND).setType("text/plain").putExtra(EXTRA_TEXT, "hi").putExtra(EXTRA_TITLE, "greeting"))!!
    assertEquals(listOf("hi", "greeting", emptyList<Any>()), listOf(payload["text"], payload["subject"], payload["files"]))
  }

  @Test
  fun otherActionsFinishWithoutPosting() {
    // The activity still has to finish; share returns null because the 200 ms poll gets nothing.
    assertNull(share(Intent(ACTION_VIEW)))
  }
}
