package unnamed

import android.util.Log
import com.facebook.soloader.SoLoader
import java.io.IOException

enum class ReleaseStage { STABLE, CANARY, EXPERIMENTAL }

object RuntimeConfig {
  var releaseStage = ReleaseStage.STABLE
}

// The native feature-flag overrides of a release stage.
data class DefaultFeatureFlagOverrides(val stage: Int)

data class FeatureFlagOverrides(val stage: Int)

object Failures {
  fun reportIoFailure(e: IOException) {
    Log.e("MainApplication", "native libraries could not be set up", e)
  }
}

object ArchitectureLoader {
  // The native libraries of React Native's new architecture.
  fun load() {
    SoLoader.loadLibrary("react_newarchdefaults")
    SoLoader.loadLibrary("appmodules")
  }
}
