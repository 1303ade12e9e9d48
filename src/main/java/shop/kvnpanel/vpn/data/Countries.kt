/*
 * Derives a flag emoji and a country name from a server label, and strips protocol words from
 * labels for display. Both resolvers first look for the last two regional indicator code points in
 * the label. Failing that, they fall back to lazily built tables from the ISO country list, with
 * names given in the russian locale.
 */
package shop.kvnpanel.vpn.data

import java.util.Locale

private val russian: Locale = Locale.forLanguageTag("")
/**
 * Maps each localized country name to its two-letter code; where two codes share a display name,
 * the later code wins.
 */
private val codesByName: Map<String, String> by lazy {
    Locale.getISOCountries().associateBy {
        Locale("", it).getDisplayCountry(russian)
    }
}
/**
 * Each code yields two aliases, its localized and English names, both pointing to the localized
 * name. Names under three characters are dropped, and the longest come first so a long name beats
 * a shorter one it contains.
 */
private val countryAliases: List<Pair<String, String>> by lazy {
    Locale.getISOCountries().flatMap { code ->
        val locale = Locale("", code)
        val ru = locale.getDisplayCountry(russian)
        listOf(ru to ru, locale.getDisplayCountry(Locale.ENGLISH) to ru)
    }.filter { it.first.length >= 3 }.sortedByDescending { it.first.length }
}

// Regional indicator symbols (0x1F1E6..0x1F1FF); 0x1F1A5 is the offset from 'A' to the first one.
fun resolveCountryFlag(name: String, countryName: String): String {
    name.codePoints().toArray().filter { it in 0x1F1E6..0x1F1FF }.takeLast(2)
        .takeIf { it.size == 2 }?.let { codes ->
            return codes.joinToString("") { String(Character.toChars(it)) }
        }
    val code = codesByName[countryName] ?: return ""
    // Shifts each letter into the indicator range, e.g. 'D' (0x44) + 0x1F1A5 = 0x1F1E9 and 'E'
    // gives 0x1F1EA, forming the flag for DE.
    return code.map { String(Character.toChars(it.code + 0x1F1A5)) }.joinToString("")
}

fun resolveCountryName(name: String): String {
    name.codePoints().toArray().filter { it in 0x1F1E6..0x1F1FF }.takeLast(2)
        .takeIf { it.size == 2 }?.let { codes ->
            val code = codes.map { (it - 0x1F1A5).toChar() }.joinToString("")
            if (code.isEmpty()) return ""
            val localized = Locale("", code).getDisplayCountry(russian)
            // When the locale has no name for the code, getDisplayCountry returns the code itself,
            // so the search falls through to the alias match.
            if (localized.isNotBlank() && localized != code) return localized
        }
    countryAliases.firstOrNull { name.contains(it.first, ignoreCase = true) }?.let { return it.second }
    if (name.contains("", ignoreCase = true)) return ""
    return name.replace(
        Regex("(?i)КВН\\s*Панель|KVN\\s*Panel|AmneziaWG\\s*[0-9.]*|\\s*·\\s*(?:VLESS|VMESS|TROJAN|HYSTERIA)"),
        ""
    ).trim(*charArrayOf())
        .ifBlank { "" }
}

fun displayServerName(name: String, fallback: String = ""): String {
    val withoutFlags = buildString {
        name.codePoints().forEach { value ->
            if (value !in 0x1F1E6..0x1F1FF) appendCodePoint(value)
        }
    }
    // Removes protocol names only when they stand as whole words, with any version number, e.g.
    // "Xray 1.8" in "Frankfurt Xray 1.8".
    val withoutProtocols = withoutFlags.replace(
        Regex(
            "(?i)(?<![\\p{L}\\p{N}])" +
                "(?:AmneziaWG|Amnezia|Xray|VLESS|VMess|Trojan|Hysteria2?|" +
                "Shadowsocks|WireGuard|AWG)" +
                "(?:\\s+[0-9]+(?:\\.[0-9]+)*)?" +
                "(?![\\p{L}\\p{N}])"
        ),
        ""
    )
    return withoutProtocols
        .replace(Regex(""), "")
        .replace(Regex(""), " ")
        .trim(*charArrayOf())
        .ifBlank { fallback }
}
