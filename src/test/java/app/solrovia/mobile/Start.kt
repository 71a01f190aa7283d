/*
 * Prints what startup did, then shares one real file through ShareActivity and checks the copy.
 * The file's bytes are registered with Robolectric's content resolver under a content URI. The
 * ShareBus listener is set before the share, so the payload is handed over on post instead of
 * waiting in ShareBus's pending list.
 */
package app.solrovia.mobile

import android.content.Intent
import android.net.Uri
import app.solrovia.shareintent.ShareActivity
import app.solrovia.shareintent.ShareBus
import com.facebook.soloader.SoLoader
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The app's start, not a test: Robolectric, the Android host here, launches MainActivity, then
// shares the file named by -Dshare to ShareActivity.
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = activity.application as MainApplication
    println("MainApplication started, native libraries ${SoLoader.loaded}; MainActivity started, host starts ${app.reactHost.starts}")
    ShadowLog.getLogsForTag("ExpoModulesCore").forEach { println("installer: ${it.msg}") }

    val file = File(System.getProperty("share"))
    // No provider serves this authority; the URI only keys the stream registered below, and its
    // last segment carries the file's name.
    val uri = Uri.parse("content://app.solrovia.start/${file.name}")
    shadowOf(app.contentResolver).registerInputStream(uri, file.inputStream())
    val payloads = LinkedBlockingQueue<Map<String, Any?>>()
    ShareBus.listener = { payloads.put(it) }
    Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)).setup()
    // The poll waits up to 10 seconds; if nothing was posted, !! ends the run with an exception.
    val payload = payloads.poll(10, TimeUnit.SECONDS)!!
    println("ShareBus payload: $payload")
    // The copy is found through the uri of the payload's only file entry, whose path is a local
    // file.
    val copy = File(Uri.parse(((payload["files"] as List<*>).single() as Map<*, *>)["uri"] as String).path!!)
    println("the copy holds the same bytes: ${copy.readBytes().contentEquals(file.readBytes())}")
  }
}
