package com.facebook.react

import android.app.Application
import java.util.ServiceLoader

// The real build generates the list of linked React packages; here they are found on the class path.
class PackageList(application: Application) {
  val packages: List<ReactPackage> = ServiceLoader.load(ReactPackage::class.java).toList()
}
