package app.camera.gl.core.impl

import app.camera.gl.core.api.Resource

/**
 * Counts its holders: acquire before use, release after.
 */
open class ResourceImpl : Resource {
    var holders = 0
        private set

    fun acquire() {
        holders++
    }

    fun release() {
        holders--
    }
}
