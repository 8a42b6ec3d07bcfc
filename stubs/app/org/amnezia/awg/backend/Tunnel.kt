/* Stand-in for the AmneziaWG tunnel library (not served by any registry): the tunnel callback. */
package org.amnezia.awg.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}
