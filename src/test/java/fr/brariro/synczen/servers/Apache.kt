package fr.brariro.synczen.servers

import fr.brariro.synczen.data.NasConfig
import fr.brariro.synczen.data.ServerType
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory

/**
 * Debian's Apache with mod_dav and mod_ssl on 127.0.0.1, serving a temporary folder at /dav/ to
 * one Basic user, with the self-signed localhost certificate of the test resources. The JVM trusts
 * that certificate through its trust store settings. Started once per test class loader, stopped
 * with the JVM.
 */
internal object Apache : Loopback("dav", "www-data:www-data") {
    const val USER = "synczen"
    const val PASSWORD = "Secret-Pass1"
    override val root = File(dir, "data")
    override val config get() = NasConfig(serverType = ServerType.WEBDAV, address = address(), username = USER, password = PASSWORD)

    init {
        listOf("conf", "logs", "run", "lock", "tls", "data").forEach { File(dir, it).mkdirs() }
        listOf("server.crt", "server.key").forEach { File(dir, "tls/$it").writeText(resource(it)) }
        run("htpasswd", "-bcB", "$dir/conf/users", USER, PASSWORD)
        run("chown", "-R", "www-data:www-data", root.path, "$dir/lock")
        val conf = File(dir, "conf/httpd.conf").apply {
            writeText(template("httpd.conf", "DIR" to dir.path, "PORT" to "$port", "CERTS" to "$dir/tls", "MODULES" to "/usr/lib/apache2/modules"))
        }
        run("apache2", "-d", dir.path, "-f", conf.path, "-k", "start")
        Runtime.getRuntime().addShutdownHook(Thread { ProcessBuilder("apache2", "-d", dir.path, "-f", conf.path, "-k", "stop").start().waitFor() })
        awaitPort(File(dir, "logs/error.log"))

        val trustStore = File(dir, "tls/truststore.p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("dav-test", File(dir, "tls/server.crt").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** The address a user types for the collection, or a folder in it. */
    fun address(folder: String = "") = "https://localhost:$port/dav/$folder"
}
