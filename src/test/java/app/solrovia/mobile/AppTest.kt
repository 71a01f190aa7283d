/*
 * Robolectric tests that run MainApplication, MainActivity and ExpoModulesInstaller against the
 * stubbed native libraries. The app's ServiceLoader lookups find a class only while linked lists
 * it, so each test chooses which packages or modules exist during the one block that starts or
 * installs something. Shared statics (SoLoader, the feature-flag provider, the edge-to-edge flag,
 * the listener cache, the registry's runtime and ShadowLog) are cleared before a run, then read
 * back to see which startup steps ran and in what order.
 */
package app.solrovia.mobile

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import io.github.expo.modules.v2.react.Module
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLClassLoader
import java.nio.file.Files
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.setStaticField
import unnamed.*

// Links classes for one block: ServiceLoader reads META-INF/services through the context class loader.
fun <T> linked(type: Class<*>, vararg classes: Class<*>, block: () -> T): T {
  val dir = Files.createTempDirectory("linked").toFile()
  // The services file is named after the looked-up interface and lists one class name per line;
  // ServiceLoader needs each class to have a public no-argument constructor.
  File(dir, "META-INF/services/${type.name}").apply { parentFile.mkdirs() }.writeText(classes.joinToString("\n") { it.name })
  val thread = Thread.currentThread()
  val previous = thread.contextClassLoader
  thread.contextClassLoader = URLClassLoader(arrayOf(dir.toURI().toURL()), previous)
  // The finally block restores the previous loader even when block throws, so nothing stays linked
  // for later lookups.
  try { return block() } finally { thread.contextClassLoader = previous }
}

class RecordingPackage : ModulePackage {
  /**
   * Every call makes a new Listener, so an identity check tells whether a later step reused the
   * cached listener or collected the packages again.
   */
  override fun createApplicationLifecycleListeners(context: Context) = listOf(Listener())

  class Listener : ApplicationLifecycleListener {
    val seen = mutableListOf<Any>()
    override fun onCreate(application: Application) { seen += application }
    override fun onConfigurationChanged(newConfig: Configuration) { seen += newConfig }
  }
}

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  // Robolectric has started the app already; each test forgets that start and starts it again.
  @Before
  fun start() {
    // Clearing these statics means the asserts see only what this test's onCreate did, not what
    // the earlier start left.
    SoLoader.mapping = null
    SoLoader.loaded.clear()
    ReactNativeFeatureFlagsCxxInterop.provider = null
    isEdgeToEdgeFeatureFlagOn = false
    LifecycleListenerCache.listeners = null
  }

  private fun startLinked() = linked(ModulePackage::class.java, RecordingPackage::class.java) { app.onCreate() }

  private fun listener() = LifecycleListenerCache.listeners!!.single() as RecordingPackage.Listener

  @Test
  fun startupRunsEveryStep() {
    startLinked()
    assertEquals(ReleaseStage.STABLE, RuntimeConfig.releaseStage)
    assertSame(OpenSourceMergedSoMapping, SoLoader.mapping)
    assertEquals(DefaultFeatureFlagOverrides(0), ReactNativeFeatureFlagsCxxInterop.provider)
    assertEquals(listOf("react_newarchdefaults", "appmodules"), SoLoader.loaded)
    assertTrue(isEdgeToEdgeFeatureFlagOn)
    assertEquals(listOf(app), listener().seen)
  }

  @Test
  fun soLoaderFailureIsReportedAndSkipsTheRest() {
    // A file where SoLoader's folder goes keeps it from preparing the folder.
    File(app.applicationInfo.dataDir, "lib-main").apply { deleteRecursively() }.writeText("")
    // deleteRecursively clears any lib-main folder an earlier start made, so writeText can put a
    // plain file there; the stub's init then finds no directory, mkdirs fails and it throws
    // IOException.
    startLinked()
    assertTrue(ShadowLog.getLogsForTag("MainApplication").single().throwable is IOException)
    // Every later step was skipped: init threw before setting mapping, no overrides or libraries,
    // edge-to-edge off, no listeners cached.
    assertEquals(listOf(null, null, emptyList<String>(), false, null),
      listOf(SoLoader.mapping, ReactNativeFeatureFlagsCxxInterop.provider, SoLoader.loaded, isEdgeToEdgeFeatureFlagOn, LifecycleListenerCache.listeners))
  }

  @Test
  fun configurationChangeReachesTheCachedListeners() {
    startLinked()
    val listener = listener()
    // Nothing is linked now, so collecting the packages again would find no listener.
    val config = Configuration()
    // This runs outside linked, so the listener can hear of the change only through
    // LifecycleListenerCache.
    app.onConfigurationChanged(config)
    assertSame(listener, listener())
    assertEquals(listOf(app, config), listener.seen)
  }
}

/**
 * ServiceLoader creates this class, so it and its implicit no-argument constructor must stay
 * public.
 */
class LinkedReactPackage : ReactPackage

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun launchShowsAndStartsTheHost() {
    // The package is linked only during the launch, so host.packages can hold it only if the host
    // reads its package list then.
    val activity = linked(ReactPackage::class.java, LinkedReactPackage::class.java) { launch() }
    val host = (activity.application as MainApplication).reactHost
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertSame(host.rootView, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    // The stub counts every start call, so 1 means onCreate called start exactly once.
    assertEquals(1, host.starts)
    assertTrue(host.packages.single() is LinkedReactPackage)
  }

  @Test
  fun backFinishesOrOnAndroid11MovesTheTaskBack() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    val old = launch()
    setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      old.onBackPressed()
    } finally {
      // SDK_INT is a static shared by the whole sandbox; finally writes 35 back even if
      // onBackPressed throws.
      setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertFalse(old.isFinishing)
    assertTrue(shadowOf(old).isTaskMovedToBack)
  }
}

class EchoModule : Module {
  override val name = "Echo"
}

/**
 * Both modules are named Echo, so registering the two makes ModuleRegistry.register throw
 * IllegalArgumentException.
 */
class OtherEchoModule : Module {
  override val name = "Echo"
}

@RunWith(RobolectricTestRunner::class)
class ExpoModulesInstallerTest {
  /**
   * ExpoModulesRegistry outlives each test, so its runtime is cleared first; the modules stay
   * linked while the activity starts the host, when the first install happens.
   */
  private fun launch(vararg modules: Class<*>): MainApplication {
    ExpoModulesRegistry.runtime = null
    return linked(Module::class.java, *modules) { Robolectric.buildActivity(MainActivity::class.java).setup().get().application as MainApplication }
  }

  private fun install(app: MainApplication, vararg modules: Class<*>, reactContext: ReactApplicationContext? = app.reactHost.currentReactContext) {
    ShadowLog.reset()
    val installer = ExpoModulesInstaller(app.reactHost, app, WeakReference(reactContext))
    // Two calls under the same linking show what a repeated install() does.
    linked(Module::class.java, *modules) { repeat(2) { installer.install() } }
  }

  private fun log() = ShadowLog.getLogsForTag("ExpoModulesCore").map { it.msg }

  @Test
  fun startingTheHostInstallsTheJsiInteropOnce() {
    val app = launch()
    assertEquals(listOf("✅ JSI interop was installed"), log())
    assertNull(ExpoModulesRegistry.runtime)
    install(app)
    // The install at launch doesn't stop a new installer's first call; only its own second call
    // warns.
    assertEquals(listOf("✅ JSI interop was installed", "⚠️ JSI interop was already installed"), log())
  }

  @Test
  fun linkedModulesAreRegisteredOnceAndAFailureRollsBack() {
    val app = launch(EchoModule::class.java, OtherEchoModule::class.java)
    assertNull(ExpoModulesRegistry.runtime)
    assertEquals("❌ Cannot install Expo Modules v2: java.lang.IllegalArgumentException: module Echo is already registered", log().last())
    install(app, EchoModule::class.java)
    assertEquals(listOf("Echo"), ExpoModulesRegistry.runtime!!.moduleRegistry.modules.keys.toList())
    // The filter drops the JSI lines; the second call warns instead of registering Echo again.
    assertEquals(listOf("✅ Expo Modules v2 installed 1 module(s) on globalThis.expo.modules", "⚠️ Expo Modules v2 was already installed"), log().filter { "Modules v2" in it })
  }

  @Test
  fun noJsRuntimeLeavesJsiUninstalled() {
    val app = launch()
    install(app, reactContext = ReactApplicationContext(app, 0))
    // Handle 0 gives no JS runtime, so the first call installs nothing and the second fails the
    // same way; with no module linked no Modules v2 line appears.
    assertEquals(List(2) { "❌ Cannot install JSI interop - JS runtime pointer is null" }, log())
  }
}
