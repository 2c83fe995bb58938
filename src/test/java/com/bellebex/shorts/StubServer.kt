package com.bellebex.shorts

import java.io.File
import java.net.InetAddress
import java.net.Socket

/** Starts the stand-in API server (stubs/ApiServer.java) for the tests and stops it when they end. */
object StubServer {
    val data = File("target/stub-data")
    val release = File("target/stub-release")

    fun start() {
        if (runCatching { Socket(InetAddress.getLoopbackAddress(), 443).close() }.isSuccess) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/ApiServer.java", data.path, release.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // The pid lives in a system property because each Robolectric sandbox loads this object anew.
        System.setProperty("stub.pid", process.pid().toString())
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        while (output.readLine()?.startsWith("ready") != true) check(process.isAlive) { "the stand-in server did not start" }
    }

    fun stop() {
        val pid = System.getProperty("stub.pid")?.toLong() ?: return
        ProcessHandle.of(pid).ifPresent { it.destroy(); it.onExit().get() }
    }
}
