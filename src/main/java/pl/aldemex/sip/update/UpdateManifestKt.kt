/*
 * Compares strict x.y.z versions number by number, so "1.10.0" is newer than "1.9.0". Any other
 * form throws.
 */
@file:JvmName("UpdateManifestKt")

package pl.aldemex.sip.update

private fun version(value: String): List<Long> {
    require(Regex("""[0-9]{1,9}\.[0-9]{1,9}\.[0-9]{1,9}""").matches(value))
    return value.split('.').map { it.toLong() }
}

fun compareVersions(a: String, b: String): Int =
    (version(a) zip version(b)).firstOrNull { it.first != it.second }?.let { it.first.compareTo(it.second) } ?: 0
