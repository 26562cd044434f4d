/*
 * Checks that ReportPrivacy.redact swaps each sensitive fragment of a multi-line report for the
 * "[ukryto]" marker and keeps the text around it. The input covers key-value secrets, a Digest
 * header, SIP and tel URIs, e-mail and IP addresses, phone numbers in Arabic-Indic digits and
 * percent-encoded form, start links, and the identities passed as the second argument.
 */
package pl.aldemex.sip.product

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class ReportPrivacyTest {
    @Test
    fun `secrets, addresses, numbers and identities are stripped from a report`() {
        val report = listOf(
            "password=abc123), hasło: \"tajne hasło\" token='x y'.",
            "Authorization: Digest username=\"desk12\", response=\"ff\"",
            "To: <sip:600100200@sip.example.org>; call tel:+48600100200",
            "mail anna.nowak@example.com from 192.168.1.20 and [fe80::1%eth0]:5060",
            "phone +48 600-100-200, arabic ٦٠٠١٠٠٢٠٠, encoded %2B48600100200",
            "link https://accounts.example/start#v=2&l=a&p=b",
            "account Anna\u200B Nowak registered; desk12 ok; desk123 kept",
            "user desk12",
        ).joinToString("\n")
        // Identities match only as whole words: desk12 goes but desk123 is kept. The zero-width
        // space inside the listed name still matches. The port after the bracketed IPv6 address
        // survives.
        assertEquals(listOf(
            "password=[ukryto]), hasło: [ukryto] token=[ukryto].",
            "Authorization: [ukryto]",
            "To: <[ukryto]>; call [ukryto]",
            "mail [ukryto] from [ukryto] and [ukryto]:5060",
            "phone [ukryto], arabic [ukryto], encoded [ukryto]",
            "link [ukryto]",
            "account [ukryto] registered; [ukryto] ok; desk123 kept",
            "user [ukryto]",
        ).joinToString("\n"), ReportPrivacy.redact(report, listOf("Anna Nowak", "desk12")))
    }
}
