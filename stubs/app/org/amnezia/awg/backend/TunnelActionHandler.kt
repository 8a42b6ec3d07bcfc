/* Stand-in for the AmneziaWG tunnel library: the hook for actions around a tunnel change. */
package org.amnezia.awg.backend

interface TunnelActionHandler

class NoopTunnelActionHandler : TunnelActionHandler
