/*
 * Plain stand-in for the Xray core. startLoop opens the SOCKS inbound named in the JSON it is given
 * on its listen address and blocks, accepting and closing connections, until stopLoop closes it.
 * It forwards nothing and never connects anywhere. stopLoop returns once the loop has ended.
 */
package libv2ray

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject

class CoreController(private val handler: CoreCallbackHandler) {

    @Volatile private var server: ServerSocket? = null
    @Volatile private var stopped = false
    @Volatile private var loop: Thread? = null

    fun startLoop(config: String, tunFd: Int) {
        val inbound = JSONObject(config).getJSONArray("inbounds").getJSONObject(0)
        val address = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"))
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(address, inbound.getInt("port")))
        server = socket
        loop = Thread.currentThread()
        if (stopped) socket.close()
        handler.startup()
        try {
            while (!socket.isClosed) runCatching { socket.accept().close() }
        } finally {
            handler.shutdown()
        }
    }

    fun stopLoop() {
        stopped = true
        server?.close()
        server = null
        loop?.takeIf { it != Thread.currentThread() }?.join(2_000)
    }
}
