/* Stand-in for the AmneziaWG tunnel library: traffic counters of a tunnel, zero as none passes. */
package org.amnezia.awg.backend

class Statistics {
    fun totalRx(): Long = 0

    fun totalTx(): Long = 0

    fun lastPeerLastHandshakeMsTimestamp(): Long = 0
}
