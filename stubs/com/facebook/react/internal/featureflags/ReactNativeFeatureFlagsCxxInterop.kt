// Stand-in for React Native's native feature flags: it keeps the overrides.
package com.facebook.react.internal.featureflags

object ReactNativeFeatureFlagsCxxInterop {
  var provider: Any? = null

  fun override(provider: Any) {
    this.provider = provider
  }
}
