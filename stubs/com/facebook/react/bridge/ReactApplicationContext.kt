// Stand-in for React Native's React context: the JS runtime's handle (0 for none) and executor.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class JavaScriptContextHolder(private val runtimePointer: Long) {
  fun get() = runtimePointer
}

class RuntimeExecutor

class CatalystInstance {
  val runtimeExecutor = RuntimeExecutor()
}

class ReactApplicationContext(base: Context, runtimePointer: Long) : ContextWrapper(base) {
  val javaScriptContextHolder: JavaScriptContextHolder? = JavaScriptContextHolder(runtimePointer)
  val catalystInstance = CatalystInstance()
}
