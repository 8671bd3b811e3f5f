package fr.brariro.synczen.data

/** Erreur de validation de sécurité d'une adresse WebDAV. */
class WebDavSecurityException(message: String) : IllegalArgumentException(message)
