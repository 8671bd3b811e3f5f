/*
 * Validates WebDAV addresses and prepares clients: an address must parse as an HTTPS URL without
 * embedded credentials, and a client must not follow redirects, which WebDavSafeTransport demands
 * of the client it receives.
 */
package fr.brariro.synczen.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

internal object WebDavSecurity {
    const val HTTPS_REQUIRED =
        "WebDAV bloqué : HTTPS obligatoire. Configuration conservée ; " +
            "renseignez une adresse HTTPS pour utiliser cette destination."

    fun requireHttpsUrl(address: String): HttpUrl {
        val url = address.toHttpUrlOrNull() ?: throw WebDavSecurityException(
            "Adresse WebDAV invalide : une URL HTTPS est obligatoire.",
        )
        if (!url.isHttps) throw WebDavSecurityException(HTTPS_REQUIRED)
        // Les identifiants ne doivent pas figurer dans l'URL.
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw WebDavSecurityException(
                "Adresse WebDAV invalide : utilisez les champs utilisateur et mot de passe, sans identifiants dans l'URL.",
            )
        }
        return url
    }

    /**
     * Copies the given client, or a new default one, with both redirect settings off; the rest of
     * its configuration is kept.
     */
    fun client(base: OkHttpClient = OkHttpClient()): OkHttpClient =
        base.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

    /**
     * Shared text for a refused 3xx, telling the user to enter the final HTTPS address.
     */
    fun redirectMessage(code: Int): String =
        "Redirection WebDAV refusée (HTTP $code). " +
            "Renseignez directement l'adresse HTTPS finale ; aucun suivi automatique."
}
