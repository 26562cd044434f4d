/*
 * Kinds of account status message; registration failures map to GENERAL or NO_NETWORK.
 */
package pl.aldemex.sip.product;

public enum ProductAccountMessageKind {
    GENERAL,
    OPERATION_SUCCESS,
    REGISTRATION_SUCCESS,
    RECONNECTING,
    NO_NETWORK,
}
