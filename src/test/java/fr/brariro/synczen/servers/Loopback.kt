package fr.brariro.synczen.servers

import fr.brariro.synczen.data.NasConfig
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * What the test servers share: a work folder, a free loopback port, config templates from the
 * test resources, and commands that must succeed.
 */
internal abstract class Loopback(name: String, private val owner: String) {
    // Readable by all, so the server's own user reaches the folders below.
    val dir: File = Files.createTempDirectory("synczen-$name").toFile().apply { setReadable(true, false); setExecutable(true, false) }
    val port: Int = ServerSocket(0).use { it.localPort }

    /** The folder the server publishes. */
    abstract val root: File

    /** A configuration that reaches the server with its user. */
    abstract val config: NasConfig

    /** Gives what a test wrote in root to the server's user. */
    fun handOver() = run("chown", "-R", owner, root.path)

    protected fun template(name: String, vararg values: Pair<String, String>): String =
        values.fold(resource(name)) { text, (key, value) -> text.replace("@$key@", value) }

    protected fun resource(name: String): String =
        javaClass.getResourceAsStream("/servers/$name")!!.use { it.readBytes().decodeToString() }

    protected fun run(vararg command: String, env: Map<String, String> = emptyMap(), input: String = "") {
        val process = ProcessBuilder(*command).redirectErrorStream(true).apply { environment().putAll(env) }.start()
        process.outputStream.use { it.write(input.toByteArray()) }
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "${command.joinToString(" ")} failed: $output" }
    }

    protected fun awaitPort(log: File) {
        repeat(200) {
            try {
                Socket("127.0.0.1", port).close()
                return
            } catch (e: IOException) {
                Thread.sleep(50)
            }
        }
        error("No server on port $port: ${log.takeIf { it.exists() }?.readText()}")
    }
}
