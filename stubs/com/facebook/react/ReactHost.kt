// Stand-in for React Native's host, Android-only native code: no JavaScript runs, the root view is
// empty, and start makes a React context on a new runtime handle.
package com.facebook.react

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.atomic.AtomicLong

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

private val runtimes = AtomicLong()

class ReactHost(private val context: Context, val packages: List<ReactPackage>) {
  var starts = 0
    private set
  var currentReactContext: ReactApplicationContext? = null
    private set
  var rootView: View? = null
    private set
  private val listeners = mutableListOf<(ReactApplicationContext) -> Unit>()

  fun createRootView(context: Context): View = FrameLayout(context).also { rootView = it }

  fun addReactInstanceEventListener(listener: (ReactApplicationContext) -> Unit) {
    listeners += listener
  }

  fun start() {
    if (starts++ > 0) return
    val reactContext = ReactApplicationContext(context, runtimes.incrementAndGet())
    currentReactContext = reactContext
    listeners.forEach { it(reactContext) }
  }
}
