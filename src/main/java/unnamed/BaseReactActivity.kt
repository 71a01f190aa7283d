package unnamed

import android.app.Activity
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactApplication
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn

// Shows the application's React host and starts it.
open class BaseReactActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (isEdgeToEdgeFeatureFlagOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
    }
    val host = (application as ReactApplication).reactHost
    setContentView(host.createRootView(this))
    host.start()
  }

  // No JavaScript runs here to take back first.
  override fun onBackPressed() {
    invokeDefaultBackPressed()
  }

  open fun invokeDefaultBackPressed() {
    super.onBackPressed()
  }
}
