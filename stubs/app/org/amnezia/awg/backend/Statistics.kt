/* Stand-in for the AmneziaWG tunnel library: traffic counters of a tunnel. */
package org.amnezia.awg.backend

class Statistics(
    private val rx: Long = 0,
    private val tx: Long = 0,
    private val lastHandshakeMs: Long = 0
) {
    fun totalRx(): Long = rx

    fun totalTx(): Long = tx

    fun lastPeerLastHandshakeMsTimestamp(): Long = lastHandshakeMs
}
