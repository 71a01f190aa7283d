package app.solrovia.mobile

import android.os.Build
import android.os.Bundle
import unnamed.BaseReactActivity

class MainActivity : BaseReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is applied before the superclass creates any views, so they pick it up.
    setTheme(R.style.AppTheme)
    // Passing null makes the superclass start fresh instead of restoring the previous instance's
    // saved state.
    super.onCreate(null)
  }

  // On Android 11 and below, back moves the task to the background instead of finishing it;
  // the default behaviour is used only when that fails.
  override fun invokeDefaultBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) super.invokeDefaultBackPressed()
    } else {
      super.invokeDefaultBackPressed()
    }
  }
}
