/* Stand-in for the Xray core binding (libv2ray, not served by any registry): its entry points. */
package libv2ray

object Libv2ray {
    @JvmStatic
    fun touch() = Unit

    @JvmStatic
    fun initCoreEnv(assetPath: String, key: String) = Unit

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}
