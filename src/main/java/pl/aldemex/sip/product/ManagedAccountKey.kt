/*
 * Loads the private key for managed start links from a class-path resource next to this object,
 * and fails with an error when the resource is missing.
 */
package pl.aldemex.sip.product

/**
 * The app's RSA-2048 private key for managed start links, shipped beside this class as PKCS#8
 * DER. Providers seal links with its public half.
 */
object ManagedAccountKey {
    private const val RESOURCE = "ManagedAccountKey.der"

    /** A fresh array on every call, so the caller may wipe it. */
    fun bytes(): ByteArray = checkNotNull(ManagedAccountKey::class.java.getResourceAsStream(RESOURCE)) {
        "Managed account key is missing"
    }.use { it.readBytes() }
}
