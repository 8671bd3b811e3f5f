package fr.brariro.synczen.servers

import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.ServerType
import java.io.File

/**
 * Debian's smbd on 127.0.0.1 with one share, "share", backed by a temporary folder, and one user;
 * nss_wrapper supplies the Unix user. Started once per test class loader, stopped with the JVM.
 */
internal object Samba : Loopback("smb", "1500:1500") {
    const val USER = "synczen"
    const val PASSWORD = "Secret-Pass1"
    override val root = File(dir, "share")
    override val config get() = NasConfig(serverType = ServerType.SMB, address = address(), username = USER, password = PASSWORD)

    private val env = mapOf(
        "LD_PRELOAD" to "libnss_wrapper.so",
        "NSS_WRAPPER_PASSWD" to "$dir/etc/passwd",
        "NSS_WRAPPER_GROUP" to "$dir/etc/group",
    )

    init {
        listOf("etc", "private", "lock", "state", "cache", "pid", "ncalrpc", "share", "log").forEach { File(dir, it).mkdirs() }
        File(dir, "etc/passwd").writeText(
            "root:x:0:0:root:/root:/bin/bash\n$USER:x:1500:1500:test user:$root:/usr/sbin/nologin\n" +
                "nobody:x:65534:65534:nobody:/nonexistent:/usr/sbin/nologin\n"
        )
        File(dir, "etc/group").writeText("root:x:0:\n$USER:x:1500:\nnogroup:x:65534:\n")
        handOver()
        val conf = File(dir, "etc/smb.conf").apply { writeText(template("smb.conf", "DIR" to dir.path, "PORT" to "$port")) }
        run("smbpasswd", "-c", conf.path, "-s", "-a", USER, env = env, input = "$PASSWORD\n$PASSWORD\n")
        val log = File(dir, "log/smbd.out")
        val smbd = ProcessBuilder("smbd", "--foreground", "-s", conf.path, "--debug-stdout", "-d", "1")
            .redirectErrorStream(true).redirectOutput(log).apply { environment().putAll(env) }.start()
        // jcifs closes its contexts in shutdown hooks of its own, each waiting for the server's
        // answers, so smbd stays a moment longer than the JVM's other hooks.
        Runtime.getRuntime().addShutdownHook(Thread { Thread.sleep(2_000); smbd.destroy() })
        awaitPort(log)
    }

    /** The address a user types for the share, or a folder in it. */
    fun address(folder: String = "") = "smb://127.0.0.1:$port/share/$folder"
}
