/*
 * Returns the first reason an account cannot be started, checked in the order call, busy, then
 * limit when adding; null means it is allowed.
 */
package pl.aldemex.sip.product

object AccountStartAvailability {
    fun unavailableReason(
        inCall: Boolean,
        operationInProgress: Boolean,
        deletionPending: Boolean,
        accountCount: Int,
        accountSaved: Boolean,
        adding: Boolean = true
    ): String? = when {
        inCall -> ProductAccountManagement.IN_CALL
        operationInProgress || deletionPending -> ProductAccountManagement.BUSY
        // A saved account counts as one even when accountCount is zero.
        adding && !ProductAccountManagement.canAdd(maxOf(accountCount, if (accountSaved) 1 else 0)) ->
            ProductAccountManagement.LIMIT_MESSAGE
        else -> null
    }
}
