/*
 * Lists the installable package types. Each has a manifest path, an artifact key (none for APK)
 * and a filename suffix that is checked case-sensitively. DEB and APPIMAGE share one manifest, and
 * uri is rebuilt on each access.
 */
package pl.aldemex.sip.update

import java.net.URI

enum class UpdatePackage(val manifest: String, val key: String?, val extension: String) {
    APK("/pobierz/wersja.json", null, ".apk"),
    MSI("/pobierz/windows/wersja-windows.json", "msi", ".msi"),
    DEB("/pobierz/linux/wersja-linux.json", "deb", ".deb"),
    APPIMAGE("/pobierz/linux/wersja-linux.json", "appimage", ".AppImage");
    val uri: URI get() = URI("https://downloads.example$manifest")
}
