package com.zalrebex.zangi.core.emoji

import android.icu.lang.UCharacter
import com.zalrebex.zangi.emojies.EmojiData
import java.util.Locale

/**
 * The names the emoji search looks up: for each emoji of the keyboard a pair of its text (first)
 * and its lower-case name (second), the Unicode character name, or for a flag its country's
 * English name.
 */
class EmojiCatalog {
    fun getEmojis(): ArrayList<StringPair> {
        val list = ArrayList<StringPair>()
        for (page in EmojiData.dataEmoji) {
            for (code in page) {
                val cp = code.codePointAt(0)
                // A flag is a pair of regional indicators starting at U+1F1E6, which takes four
                // UTF-16 chars.
                val name: String? = if (cp in 0x1F1E6..0x1F1FF && code.length >= 4) {
                    val second = code.codePointAt(Character.charCount(cp))
                    // Example: U+1F1FA followed by U+1F1F8 gives "US", whose English name is
                    // United States.
                    val country = "" + ('A' + (cp - 0x1F1E6)) + ('A' + (second - 0x1F1E6))
                    Locale("", country).getDisplayCountry(Locale.ENGLISH)
                } else {
                    UCharacter.getName(cp)
                }
                // Emojis without a name are left out of the search.
                if (name.isNullOrEmpty()) continue
                val pair = StringPair()
                pair.first = code
                pair.second = name.lowercase(Locale.ENGLISH)
                list.add(pair)
            }
        }
        return list
    }
}
