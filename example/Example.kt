/*
 * Runs a console walk-through of two host flows. First it turns a start link into account
 * settings, a display name, a number summary and a call line. Then, only when a second argument
 * gives a current version, it checks for a newer DEB package and downloads it. The text catalogue
 * is installed first because every label and message below is read through it.
 */
package pl.aldemex.sip.example

import java.nio.file.Files
import java.util.Locale
import pl.aldemex.sip.product.AccountStartLink
import pl.aldemex.sip.product.ProductAccountManagement
import pl.aldemex.sip.product.ProductAccountSettings
import pl.aldemex.sip.product.ProductCallAccounts
import pl.aldemex.sip.product.ProductText
import pl.aldemex.sip.product.ProductTextResources
import pl.aldemex.sip.update.UpdateController
import pl.aldemex.sip.update.UpdatePackage

/** A v3 link with an extension, a label and two numbers. */
private const val SAMPLE = "https://accounts.example/start#v=3&l=desk12&p=Secret1&w=12&n=Biuro" +
    "&d=djEKNjAwMTAwMjAwCUfFgsOzd255CjYwMDEwMDMwMAlTa2xlcA"

/**
 * What a host shows for a start link (the first argument, or a sample), and, given a current
 * version as the second argument, the result of an update check and download for the DEB package.
 */
fun main(args: Array<String>) {
    ProductText.install(ProductTextResources(Locale.ENGLISH))
    // An unreadable link gives null and ends only the link flow with the fixed invalid-link
    // message; the update part below still runs.
    val link = AccountStartLink.parse(args.getOrNull(0) ?: SAMPLE)
    if (link == null) {
        println(AccountStartLink.INVALID_MESSAGE)
    } else {
        val options = link.options
        val label = ProductAccountManagement.suggestedName(options.endpointServer, emptyList(), options.accountLabel)
        val settings = options.apply(ProductAccountSettings(serviceProfile = options.profile, label = label), link.login)
        val name = ProductCallAccounts.displayName(settings, 1)
        println("Account $name on ${options.endpointServer}")
        options.numberSummary().takeIf(String::isNotEmpty)?.let(::println)
        // The last own number, if there is one, becomes a tel: destination, so the call line can
        // name the number that was called; with no numbers the destination is null.
        val called = settings.myNumbers.lastOrNull()?.let { "tel:${it.number}" }
        ProductCallAccounts.line(name, ProductCallAccounts.destination(settings, called))?.let { println("Call line: $it") }
    }
    // Without a second argument, main returns here and no update check runs.
    val version = args.getOrNull(1) ?: return
    val controller = UpdateController(UpdatePackage.DEB, Files.createTempDirectory("update").toFile())
    controller.check(version)
    val release = controller.state.release
    if (release != null) {
        println("Release ${release.version} is newer than $version")
        controller.download()
    }
    // A status message wins over a verified file; with neither, the fallback text reports no newer
    // release.
    with(controller.state) {
        println(status ?: ready?.let { "Progress $progress%, verified file $it" } ?: "No release newer than $version")
    }
}
