/*
 * Installs two JavaScript bindings for one React context, each guarded by its own lock so that,
 * once a phase succeeds, later calls only log a warning. First, under the context holder's
 * monitor, it builds the JSI interop from the runtime pointer and executor and stores it in
 * jsiContext. Then, under the registry lock, it collects modules, loads the native side, attaches
 * a runtime, registers every module and publishes the runtime. Failures are logged and end the
 * current phase instead of propagating.
 */
package unnamed

import android.os.Trace
import expo.modules.kotlin.jni.MainRuntimeInstaller
import io.github.expo.modules.v2.react.ExpoModulesV2React
import io.github.expo.modules.v2.react.ReactRuntime
import java.lang.ref.WeakReference

class ExpoModulesInstaller(
  reactHostDelegate: ReactHostDelegate,
  appContextProvider: AppContextProvider,
  reference: WeakReference<*>
) {
  private val bindings = RuntimeBindings(
    reactHostDelegate = reactHostDelegate,
    appContextProvider = appContextProvider,
    reactApplicationContext = reference
  )

  fun install() {
    val contextHolder = bindings.contextHolder
    // Holding the holder's monitor makes the jsiContext null check and its assignment one step, so
    // two threads cannot both install.
    synchronized(contextHolder) {
      if (contextHolder.jsiContext != null) {
        logger.warn("⚠️ JSI interop was already installed")
      } else {
        Trace.beginSection(traceSectionName("[ExpoModulesCore] ${contextHolder}.install"))
        try {
          // A cleared weak reference or a missing JS context holder skips installation without any
          // log.
          val reactContext = contextHolder.reactContextRef.get()
          if (reactContext != null) {
            val javaScriptContextHolder = reactContext.javaScriptContextHolder
            if (javaScriptContextHolder != null) {
              // A zero pointer means there is no JS runtime yet
              val runtimePointer = javaScriptContextHolder.get().takeIf { it != 0L }
              if (runtimePointer == null) {
                logger.log(LogType.Error, "❌ Cannot install JSI interop - JS runtime pointer is null", null)
              } else {
                val installer = MainRuntimeInstaller(contextHolder)
                val runtimeExecutor = reactContext.catalystInstance.runtimeExecutor
                contextHolder.jsiContext = installer.install(runtimePointer, runtimeExecutor)
                logger.log(LogType.Info, "✅ JSI interop was installed", null)
              }
            }
          }
        } catch (e: Throwable) {
          logger.log(LogType.Error, "❌ Cannot install JSI interop: $e", e)
        } finally {
          // Ending the section in finally keeps trace sections balanced even when the installer
          // throws.
          Trace.endSection()
        }
      }
    }

    // This phase runs whether the first one succeeded, failed or was skipped; it needs only a live
    // application context.
    val reactApplicationContext = bindings.contextHolder.reactContext() ?: return
    synchronized(ExpoModulesRegistry.lock) {
      // Idempotent: skip if a runtime is already installed.
      if (ExpoModulesRegistry.runtime != null) {
        logger.warn("⚠️ Expo Modules v2 was already installed")
        return
      }
      // Collect the modules first; nothing to install if there are none
      val modules = try {
        ExpoModulesRegistry.collectModules()
      } catch (e: Throwable) {
        logger.log(LogType.Error, "❌ Cannot collect Expo Modules v2 modules: $e", e)
        return
      }
      // With no modules, runtime stays null, so a later call collects again.
      if (modules.isEmpty()) {
        return
      }
      try {
        ExpoModulesV2React.ensureLoaded()
      } catch (e: Throwable) {
        logger.log(LogType.Error, "❌ Cannot install Expo Modules v2: $e", e)
        return
      }

      val runtime = try {
        ReactRuntime.attach(reactApplicationContext)
      } catch (e: Throwable) {
        logger.log(LogType.Error, "❌ Cannot install Expo Modules v2: $e", e)
        return
      }

      // If registration throws, the runtime is closed and never published.
      try {
        val registry = runtime.moduleRegistry
        modules.forEach { module -> registry.register(module) }
      } catch (e: Throwable) {
        // Close the runtime; a failure while closing replaces the original error
        val rollbackError = try {
          runtime.close()
          e
        } catch (rollbackFailure: Throwable) {
          rollbackFailure
        }
        logger.log(LogType.Error, "❌ Cannot install Expo Modules v2: $rollbackError", rollbackError)
        return
      }

      try {
        // Publishing only after every module registered means a non-null runtime implies full
        // registration.
        ExpoModulesRegistry.runtime = runtime
        logger.log(
          LogType.Info,
          "✅ Expo Modules v2 installed ${modules.size} module(s) on globalThis.expo.modules",
          null
        )
      } catch (e: Throwable) {
        logger.log(LogType.Error, "❌ Cannot install Expo Modules v2: $e", e)
      }
    }
  }
}
