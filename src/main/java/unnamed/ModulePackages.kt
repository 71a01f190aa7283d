package unnamed

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import java.util.ServiceLoader

interface ApplicationLifecycleListener {
  fun onCreate(application: Application)

  fun onConfigurationChanged(newConfig: Configuration)
}

interface ModulePackage {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener>
}

// The real build generates the list of linked module packages; here they are found on the class path.
object ModulePackages {
  fun all(): List<ModulePackage> = ServiceLoader.load(ModulePackage::class.java).toList()
}

object LifecycleListenerCache {
  var listeners: List<ApplicationLifecycleListener>? = null
}
