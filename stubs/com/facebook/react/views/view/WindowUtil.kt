// Stand-in for React Native's edge-to-edge switch.
package com.facebook.react.views.view

var isEdgeToEdgeFeatureFlagOn = false

fun setEdgeToEdgeFeatureFlagOn() {
  isEdgeToEdgeFeatureFlagOn = true
}
