/*
 * Plain stand-in for the AmneziaWG native engine (GoBackend and its TUN device), which no registry
 * serves and which cannot run here. setState records the state, reports it to the tunnel and
 * returns it; no packet is moved, so the statistics stay at zero.
 */
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

class GoBackend(context: Context, handler: TunnelActionHandler) {

    @Volatile private var state = Tunnel.State.DOWN

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        this.state = state
        tunnel.onStateChange(state)
        return state
    }

    fun getState(tunnel: Tunnel): Tunnel.State = state

    fun getStatistics(tunnel: Tunnel): Statistics = Statistics()
}
