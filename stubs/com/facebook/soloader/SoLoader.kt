// Stand-in for SoLoader, Android-only native code: it prepares its folder and keeps what it loads.
package com.facebook.soloader

import android.content.Context
import java.io.File
import java.io.IOException

interface ExternalSoMapping

object SoLoader {
  var mapping: ExternalSoMapping? = null
  val loaded = mutableListOf<String>()

  @Throws(IOException::class)
  fun init(context: Context, mapping: ExternalSoMapping) {
    val dir = File(context.applicationInfo.dataDir, "lib-main")
    if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
    this.mapping = mapping
  }

  fun loadLibrary(name: String): Boolean {
    check(mapping != null) { "SoLoader.init() was not called" }
    // A library loads once; false says it was already loaded.
    return name !in loaded && loaded.add(name)
  }
}
