package com.norvefen.rehla

// Converts Arabic-Indic and Extended Arabic-Indic digits to Western digits and
// drops thousands separators, whitespace and bidi control marks.
object Digits {
    fun western(raw: String): String {
        val sb = StringBuilder()
        for (c in raw) {
            when {
                // The offset from the zero code point gives the digit; for example, "١٬٢٣٤٫٥"
                // becomes "1234.5".
                c in '\u0660'..'\u0669' -> sb.append('0' + (c - '\u0660'))
                c in '\u06F0'..'\u06F9' -> sb.append('0' + (c - '\u06F0'))
                c == '\u066B' -> sb.append('.')   // Arabic decimal separator
                c == '\u066C' -> { /* Arabic thousands separator — drop */ }
                c.isWhitespace() -> { }
                // Bidi control marks (LRM/RLM/embedding/isolates).
                c in BIDI -> { }
                else -> sb.append(c)
            }
        }
        // Western digits, signs and letters pass through unchanged, so the result may still fail
        // to parse as a number.
        return sb.toString()
    }

    private const val BIDI = "\u200E\u200F\u202A\u202B\u202C\u202D\u202E\u2066\u2067\u2068\u2069"
}
