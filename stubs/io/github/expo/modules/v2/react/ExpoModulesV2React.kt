// Stand-in for Expo Modules v2, Android-only native code: it needs SoLoader and a JS runtime.
package io.github.expo.modules.v2.react

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.soloader.SoLoader

interface Module {
  val name: String
}

object ExpoModulesV2React {
  fun ensureLoaded() {
    SoLoader.loadLibrary("expo-modules-v2")
  }
}

class ModuleRegistry {
  val modules = LinkedHashMap<String, Module>()

  fun register(module: Module) {
    require(modules.putIfAbsent(module.name, module) == null) { "module ${module.name} is already registered" }
  }
}

class ReactRuntime private constructor(val runtimePointer: Long) {
  val moduleRegistry = ModuleRegistry()

  fun close() = moduleRegistry.modules.clear()

  companion object {
    fun attach(context: ReactApplicationContext): ReactRuntime {
      val runtimePointer = context.javaScriptContextHolder?.get() ?: 0L
      check(runtimePointer != 0L) { "no JS runtime yet" }
      return ReactRuntime(runtimePointer)
    }
  }
}
