/*
 * Lists the registration states that an account can report.
 */
package pl.aldemex.sip.product

/**
 * UNREGISTERED covers a registration that failed or is absent.
 */
enum class ProductRegistrationStatus {
    REGISTERED,
    REGISTERING,
    RECONNECTING,
    UNREGISTERED,
}
