// Start command for the stand-in of the app's backend (stubs/server): runs StubServer on
// the ports given as arguments (HTTP, then MQTT; defaults 8480 and 1883) until the process is ended.
package stubserver

object StubServerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val portaHttp = args.getOrNull(0)?.toInt() ?: 8480
        val portaMqtt = args.getOrNull(1)?.toInt() ?: 1883
        val servidor = StubServer(portaHttp, portaMqtt)
        servidor.verbose = true
        servidor.start()
        Runtime.getRuntime().addShutdownHook(Thread { servidor.stop() })
        println("Stub do backend ABM: abm.server=${servidor.urlBase}  MQTT tcp://${StubServer.HOST}:$portaMqtt")
        Thread.currentThread().join()
    }
}
