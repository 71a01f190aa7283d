package unnamed

import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.jni.JSIContext
import io.github.expo.modules.v2.react.Module
import io.github.expo.modules.v2.react.ReactRuntime
import java.lang.ref.WeakReference
import java.util.ServiceLoader

// The host delegates to nothing else here, and the application provides the app context.
typealias ReactHostDelegate = ReactHost
typealias AppContextProvider = ReactApplication

class RuntimeContextHolder(reference: WeakReference<*>) {
  val reactContextRef = WeakReference(reference.get() as? ReactApplicationContext)
  // Null until the JSI interop is installed.
  var jsiContext: JSIContext? = null

  fun reactContext() = reactContextRef.get()
}

class RuntimeBindings(
  reactHostDelegate: ReactHostDelegate,
  appContextProvider: AppContextProvider,
  reactApplicationContext: WeakReference<*>
) {
  val contextHolder = RuntimeContextHolder(reactApplicationContext)
}

object ExpoModulesRegistry {
  val lock = Any()
  // Null until a runtime with all the modules registered is installed.
  var runtime: ReactRuntime? = null

  // The real build generates the list of linked modules; here they are found on the class path.
  fun collectModules(): List<Module> = ServiceLoader.load(Module::class.java).toList()
}

enum class LogType { Info, Error }

object logger {
  fun warn(message: String) {
    Log.w("ExpoModulesCore", message)
  }

  fun log(type: LogType, message: String, cause: Throwable?) {
    when (type) {
      LogType.Info -> Log.i("ExpoModulesCore", message, cause)
      LogType.Error -> Log.e("ExpoModulesCore", message, cause)
    }
  }
}

// android.os.Trace refuses section names over 127 characters.
fun traceSectionName(name: String) = name.take(127)
