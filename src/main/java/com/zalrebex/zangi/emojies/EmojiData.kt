package com.zalrebex.zangi.emojies

import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import java.util.Locale

/**
 * The emoji keyboard's pages: each emoji is its text (the code the keyboard, recents and skin
 * tones are keyed by). Pages are built from Unicode blocks, keeping the code points that are
 * emoji; those shown as text by default get the emoji variation selector U+FE0F. The last page
 * holds the flags of the ISO countries.
 */
object EmojiData {
    /**
     * Each page is pairs of inclusive start and end code points, so each array must have even
     * length. Within a page, codes appear in range order, and a code met twice is kept once.
     */
    private val pageRanges: Array<IntArray> = arrayOf(
        // smileys and people
        intArrayOf(0x1F600, 0x1F64F, 0x1F910, 0x1F92F, 0x1F970, 0x1F97A, 0x1F9D0, 0x1F9DF, 0x1F440, 0x1F450,
            0x1F466, 0x1F487, 0x1F90C, 0x1F90F, 0x1F930, 0x1F93A, 0x1F9B0, 0x1F9B9),
        // animals and nature
        intArrayOf(0x1F400, 0x1F43F, 0x1F980, 0x1F9AE, 0x1F330, 0x1F344, 0x1F30D, 0x1F320),
        // food and drink
        intArrayOf(0x1F345, 0x1F37F, 0x1F950, 0x1F96F, 0x1F9C0, 0x1F9CF),
        // activities
        intArrayOf(0x1F380, 0x1F3D3, 0x1F93C, 0x1F94F),
        // travel and places
        intArrayOf(0x1F680, 0x1F6FF, 0x1F3D4, 0x1F3F0, 0x1F5FB, 0x1F5FF, 0x1F300, 0x1F30C),
        // objects
        intArrayOf(0x1F4A0, 0x1F4FF, 0x1F500, 0x1F53D, 0x1F550, 0x1F567, 0x1F56F, 0x1F5FA, 0x1FA70, 0x1FAFF),
        // symbols
        intArrayOf(0x2600, 0x27BF, 0x2B00, 0x2BFF, 0x231A, 0x23FF, 0x25AA, 0x25FE, 0x1F170, 0x1F1E5, 0x1F200, 0x1F251,
            0x1F7E0, 0x1F7EB, 0x2190, 0x21FF, 0x3030, 0x3030, 0x303D, 0x303D, 0x3297, 0x3297, 0x3299, 0x3299)
    )

    /**
     * Built from pageRanges during class setup, so pageRanges must stay declared above it. The
     * flags page is always last.
     */
    @JvmField
    val dataEmoji: Array<Array<String>> = pages()

    /** The emoji that take a skin tone, whose long press opens the tone picker. */
    @JvmField
    val emojiPopupSpecialEmoticons: HashMap<String, Boolean> = HashMap<String, Boolean>().apply {
        for (page in dataEmoji) {
            for (code in page) {
                // Only the first code point is tested, so flags and keycaps are never treated as
                // tone bases.
                if (UCharacter.hasBinaryProperty(code.codePointAt(0), UProperty.EMOJI_MODIFIER_BASE)) {
                    put(code, true)
                }
            }
        }
    }

    // A plain loop: the inline Array(size) { } constructor here compiled to a <clinit> that
    // reads its counter before setting it (a VerifyError when the class loads).
    private fun pages(): Array<Array<String>> {
        val pages = ArrayList<Array<String>>()
        for (ranges in pageRanges) {
            pages.add(codesOf(ranges))
        }
        pages.add(flags())
        return pages.toTypedArray()
    }

    private fun codesOf(ranges: IntArray): Array<String> {
        val codes = LinkedHashSet<String>()
        var i = 0
        while (i < ranges.size) {
            // Both ends of each range are included. For example, 0x3030, 0x3030 adds just that one
            // code point.
            for (cp in ranges[i]..ranges[i + 1]) {
                // Tested first, so a code point with emoji presentation is kept even if it is also
                // an emoji component.
                if (UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_PRESENTATION)) {
                    codes.add(String(Character.toChars(cp)))
                } else if (UCharacter.hasBinaryProperty(cp, UProperty.EMOJI)
                    && !UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_COMPONENT)) {
                    codes.add(String(Character.toChars(cp)) + "\uFE0F")
                }
            }
            i += 2
        }
        return codes.toTypedArray()
    }

    private fun flags(): Array<String> {
        // Each letter maps to the regional indicator at the same offset from U+1F1E6. For example,
        // "FR" gives U+1F1EB U+1F1F7. This needs two uppercase letters per code.
        return Locale.getISOCountries().map { country ->
            String(Character.toChars(0x1F1E6 + country[0].code - 'A'.code)) +
                String(Character.toChars(0x1F1E6 + country[1].code - 'A'.code))
        }.toTypedArray()
    }
}
