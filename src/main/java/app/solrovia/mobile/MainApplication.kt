/*
 * Sets up the React Native application. The lazily built reactHost uses the autolinked package
 * list and installs Expo modules into each React instance once its context is initialized.
 * onCreate sets the release stage and loads the native libraries, then applies the feature flag
 * overrides for that stage. It then loads the architecture, turns on edge-to-edge and forwards
 * onCreate to the package lifecycle listeners. Configuration changes are forwarded to those same
 * listeners.
 */
package app.solrovia.mobile

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import unnamed.ArchitectureLoader
import unnamed.DefaultFeatureFlagOverrides
import unnamed.ExpoModulesInstaller
import unnamed.Failures
import unnamed.FeatureFlagOverrides
import unnamed.LifecycleListenerCache
import unnamed.ModulePackages
import unnamed.ReleaseStage
import unnamed.RuntimeConfig

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages,
    ).apply {
      // The native modules go on the JS runtime once the React context is ready.
      addReactInstanceEventListener {
        // The instance is held weakly, so the installer does not keep a torn-down React context
        // alive.
        ExpoModulesInstaller(this, this@MainApplication, WeakReference(it)).install()
      }
    }
  }

  override fun onCreate() {
    super.onCreate()
    // "stable" uppercases to "STABLE", so valueOf yields STABLE; an unknown name would also fall
    // back to STABLE.
    RuntimeConfig.releaseStage =
      try {
        ReleaseStage.valueOf("stable".uppercase(Locale.ROOT))
      } catch (e: IllegalArgumentException) {
        ReleaseStage.STABLE
      }
    try {
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      Failures.reportIoFailure(e)
      // Returning here skips the flag overrides, architecture loading and listener onCreate calls,
      // but onConfigurationChanged still notifies listeners.
      return
    }
    // Native feature flag overrides are chosen by the release stage.
    when (RuntimeConfig.releaseStage) {
      ReleaseStage.STABLE -> ReactNativeFeatureFlagsCxxInterop.override(DefaultFeatureFlagOverrides(0))
      ReleaseStage.CANARY -> ReactNativeFeatureFlagsCxxInterop.override(FeatureFlagOverrides(0))
      ReleaseStage.EXPERIMENTAL -> ReactNativeFeatureFlagsCxxInterop.override(FeatureFlagOverrides(1))
    }
    ArchitectureLoader.load()
    setEdgeToEdgeFeatureFlagOn()
    for (listener in lifecycleListeners()) listener.onCreate(this)
  }
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Listeners come from the shared cache, so packages are asked only while it is null; an empty
    // list still counts as cached.
    for (listener in lifecycleListeners()) listener.onConfigurationChanged(newConfig)
  }

  // Collects the lifecycle listeners of all module packages once and caches them.
  private fun lifecycleListeners() =
    LifecycleListenerCache.listeners
      ?: ModulePackages.all()
        .flatMap { it.createApplicationLifecycleListeners(this) }
        .also { LifecycleListenerCache.listeners = it }
}
