/*
 * Holds one product's phone settings as immutable values with defaults. It also builds the values
 * the account form starts from: fresh defaults carrying only the chosen service profile for an
 * unsaved account, otherwise the current values with the form's fields laid over them.
 */
package pl.aldemex.sip.product

data class ProductSettings(
    val registrationIntervalSeconds: Int = REGISTRATION_INTERVAL_SECONDS,
    val keepaliveIntervalSeconds: Int = KEEPALIVE_INTERVAL_SECONDS,
    val defaultSpeaker: Boolean = false,
    val highAvailability: Boolean = true,
    val contactNames: Boolean = true,
    val doNotDisturb: Boolean = false,
    val skin: ProductSkin = ProductSkin.CLASSIC,
    val callAccountChoice: ProductCallAccountChoice =
        ProductCallAccountChoice.DEFAULT,
    val serviceProfile: ProductServiceProfile = ProductServiceProfile.OTOTELEFON,
    val internalNumbers: InternalNumbers = InternalNumbers(),
    val myNumbers: List<DdiEntry> = emptyList(),
    val presentedName: String = "",
    val secondCallPolicy: SecondCallPolicy = SecondCallPolicy.BUSY,
) {
    // Niezapisany ekran konta: ustawienia domyślne z wybranym profilem.
    // Zapisany: bieżące ustawienia nadpisane wartościami z ekranu konta,
    // o ile zostały podane.
    fun forAccountForm(
        saved: Boolean,
        profile: ProductServiceProfile,
        edited: ProductAccountSettings? = null,
    ): ProductSettings =
        if (!saved) {
            // Every other field goes back to its default, so an unsaved form drops current choices
            // such as skin or do-not-disturb.
            ProductSettings(serviceProfile = profile)
        } else {
            // Without edited values the current instance is returned as is; otherwise only these
            // five fields change, while skin, intervals and flags stay.
            edited?.let {
                copy(
                    serviceProfile = it.serviceProfile,
                    internalNumbers = it.internalNumbers,
                    myNumbers = it.myNumbers,
                    presentedName = it.presentedName,
                    secondCallPolicy = it.secondCallPolicy,
                )
            } ?: this
        }

    companion object {
        const val REGISTRATION_INTERVAL_SECONDS = 60
        const val KEEPALIVE_INTERVAL_SECONDS = 25
    }
}
