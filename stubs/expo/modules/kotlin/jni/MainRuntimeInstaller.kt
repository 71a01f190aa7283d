// Stand-in for Expo's JSI interop installer, Android-only native code.
package expo.modules.kotlin.jni

import com.facebook.react.bridge.RuntimeExecutor

class JSIContext(val owner: Any, val runtimePointer: Long, val runtimeExecutor: RuntimeExecutor)

class MainRuntimeInstaller(private val owner: Any) {
  fun install(runtimePointer: Long, runtimeExecutor: RuntimeExecutor) = JSIContext(owner, runtimePointer, runtimeExecutor)
}
