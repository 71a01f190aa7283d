package app.solrovia.shareintent

// Hands share payloads to the JS side; a payload posted while no listener is set waits for the next
// listener, so a share that starts the app is not lost.
object ShareBus {
  private val pending = mutableListOf<Map<String, Any?>>()

  var listener: ((Map<String, Any?>) -> Unit)? = null
    set(value) {
      val kept = synchronized(this) {
        field = value
        if (value == null) emptyList() else pending.toList().also { pending.clear() }
      }
      kept.forEach { value?.invoke(it) }
    }

  fun post(payload: Map<String, Any?>) {
    val current = synchronized(this) { listener.also { if (it == null) pending += payload } }
    current?.invoke(payload)
  }
}
