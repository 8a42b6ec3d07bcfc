/* Stand-in for the Xray core binding (libv2ray, not served by any registry): core callbacks. */
package libv2ray

interface CoreCallbackHandler {
    fun startup(): Long

    fun shutdown(): Long

    fun onEmitStatus(code: Long, msg: String?): Long
}
