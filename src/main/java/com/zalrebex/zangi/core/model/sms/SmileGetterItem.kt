/*
 * Turns chat text holding smiley tokens such as ":)" or "(pizza)", newlines, http or ftp addresses
 * and a "#[freeminutes]*" marker into either an HTML string or a SpannableStringBuilder carrying
 * centred image spans. emojiPattern1 finds the tokens in one left-to-right scan, and emojis1 maps
 * each lowercased token to the HTML snippet that replaces it. Both are built once in the companion
 * init blocks, which run before any companion function, so every parsing function can rely on
 * them. In the HTML path, each img src is later resolved by getDrawable as a drawable resource
 * name, sized small or large by the history-page flag. In the span path, each snippet goes through
 * Html.fromHtml with a large-size getter, and its drawable becomes a CenteredImageSpan over the
 * original token; setCentredSpan converts ImageSpans in already parsed text the same way.
 */
package com.zalrebex.zangi.core.model.sms

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.Locale
import java.util.regex.Pattern

/**
 * Html.ImageGetter that resolves the src of each img tag to a drawable resource of that name; when
 * resources is null, getDrawable returns null for every name.
 */
class SmileGetterItem(private val resources: Resources?, isFromHistoryPage: Boolean) : Html.ImageGetter {
    /**
     * Holds the constructor flag, copied in by the init block below; true selects smallSize bounds
     * and false selects largeSize bounds.
     */
    private var isFromHistoryPage = false

    /**
     * Looks arg0 up as a drawable name in the package given by
     * ZangiWrapper.getUrlByType(ApiMethod.BASE_PACKAGE.ordinal); for ":)" the snippet's src is
     * "smile_smile", so that is the name looked up. An unknown name makes getIdentifier return 0,
     * ContextCompat.getDrawable then throws Resources.NotFoundException, and the catch returns the
     * still-null d.
     */
    override fun getDrawable(arg0: String): Drawable? {
        var d: Drawable? = null
        if (resources != null) {
            try {
                d = ContextCompat.getDrawable(MainApplication.context,
                        resources.getIdentifier(arg0, "drawable", ZangiWrapper.getUrlByType(ApiMethod.BASE_PACKAGE.ordinal)))
            } catch (e: Resources.NotFoundException) {
                return d
            }
            // A Drawable's bounds start out empty, so without setBounds the image would take no
            // room in the text; the bounds are square, smallSize or largeSize pixels on each side.
            if (isFromHistoryPage) {
                d?.setBounds(0, 0, smallSize, smallSize)
            } else {
                d?.setBounds(0, 0, largeSize, largeSize)
            }
        }
        return d
    }

    init {
        this.isFromHistoryPage = isFromHistoryPage
    }

    companion object {
        /**
         * Pixel sizes derived once from 28 and 22 through DisplayUtils.dpToPx and shared by every
         * getter instance.
         */
        private val largeSize: Int
        private val smallSize: Int

        /**
         * Keys are lowercase because both lookups lowercase the matched text first; each value is
         * the HTML that replaces the token, and writing a key twice keeps the last value.
         */
        private var emojis1: MutableMap<String, String> = HashMap()

        /**
         * Assigned once, at the end of the second init block, after emojis1 is filled.
         */
        lateinit private var emojiPattern1: Pattern

        private const val webAddress = "(?:ht|f)tp://\\S+(?<![!.?])"

        init {
            // Runs before the emoji table is built, because companion init blocks run in
            // declaration order.
            largeSize = DisplayUtils.dpToPx(28)
            smallSize = DisplayUtils.dpToPx(22)
        }

        init {
            // Each snippet has the form img src="name"; the name is what Html.fromHtml hands to
            // getDrawable as arg0.
            emojis1["(!)"] = """<img src="wow_smile"\>"""
            emojis1["(devil)"] = """<img src="devil_smile"\>"""
            emojis1["(shit)"] = """<img src="shit_smile"\>"""
            emojis1["(bug)"] = """<img src="bug_smile"\>"""
            emojis1["(alien)"] = """<img src="alien2_smile"\>"""
            emojis1["(cards)"] = """<img src="card_smile"\>"""
            emojis1["(bike)"] = """<img src="bike_smile"\>"""
            emojis1["(car)"] = """<img src="car2_smile"\>"""
            emojis1["(van)"] = """<img src="car_smile"\>"""
            emojis1["(cocktail)"] = """<img src="martini_smile"\>"""
            emojis1["(ice_cream)"] = """<img src="ice_cream_smile"\>"""
            emojis1["(wine)"] = """<img src="wine_smile"\>"""
            emojis1["(rainbow)"] = """<img src="rainbow_smile"\>"""
            emojis1["(earth)"] = """<img src="earth_smile"\>"""
            emojis1["(cloudy)"] = """<img src="sun_cloud_smile"\>"""
            emojis1["(sunny)"] = """<img src="sun_smile"\>"""
            emojis1["(cactus)"] = """<img src="cactus_smile"\>"""
            emojis1["(palma)"] = """<img src="beach_smile"\>"""
            emojis1["(clover)"] = """<img src="clover_smile"\>"""
            emojis1["(leaf)"] = """<img src="plant2_smile"\>"""
            emojis1["(flower)"] = """<img src="flower_smile"\>"""
            emojis1["(rose)"] = """<img src="rose_smile"\>"""
            emojis1["(pizza)"] = """<img src="pizza_smile"\>"""
            emojis1["(fries)"] = """<img src="fries_smile"\>"""
            emojis1["(cake)"] = """<img src="birthday_cake_smile"\>"""
            emojis1["(cherry)"] = """<img src="cherry_smile"\>"""
            emojis1["(apple)"] = """<img src="apple_smile"\>"""
            emojis1["(gralien)"] = """<img src="alien_smile"\>"""
            emojis1["(ball)"] = """<img src="ball_smile"\>"""
            emojis1["(dog)"] = """<img src="dog_smile"\>"""
            emojis1["(cat)"] = """<img src="cat_smile"\>"""
            emojis1["(nolisten)"] = """<img src="monkey2_smile"\>"""
            emojis1["(notell)"] = """<img src="monkey3_smile"\>"""
            emojis1["(nosee)"] = """<img src="monkey_smile"\>"""
            emojis1["(together)"] = """<img src="together_smile"\>"""
            emojis1["(family)"] = """<img src="family_smile"\>"""
            emojis1["(beer)"] = """<img src="bear_smile"\>"""
            emojis1["(music)"] = """<img src="music_smile"\>"""
            emojis1["(snail)"] = """<img src="snail_smile"\>"""
            emojis1["(ham)"] = """<img src="hamburger_smile"\>"""
            emojis1["(ox)"] = """<img src="stop_smile"\>"""
            emojis1["(rein)"] = """<img src="rain_smile"\>"""
            emojis1["(lamp)"] = """<img src="lamp_smile"\>"""
            emojis1["(leter)"] = """<img src="mail_smile"\>"""
            emojis1["(coffee)"] = """<img src="cup_smile"\>"""
            emojis1["(cola)"] = """<img src="cola_smile"\>"""
            emojis1["(juice)"] = """<img src="juice_smile"\>"""
            emojis1["(phone)"] = """<img src="mobile_smile"\>"""
            emojis1["(lips)"] = """<img src="kiss2_smile"\>"""
            emojis1["(bheart)"] = """<img src="broken_heart_smile"\>"""
            emojis1["(heart)"] = """<img src="heart_smile"\>"""
            emojis1["(power)"] = """<img src="hand_power_smile"\>"""
            emojis1["(v)"] = """<img src="hand_victory_smile"\>"""
            emojis1["(stop)"] = """<img src="hand_stop_smile"\>"""
            emojis1["(ok)"] = """<img src="hand_ok_smile"\>"""
            emojis1["(handshake)"] = """<img src="hand_deal_smile"\>"""
            emojis1["(like)"] = """<img src="hand_like_smile"\>"""
            emojis1["(dislike)"] = """<img src="hand_dislike_smile"\>"""
            emojis1["(ghost_white)"] = """<img src="ghost_smile"\>"""
            emojis1["(cold)"] = """<img src="frozen_smile"\>"""
            emojis1["(angry_blue)"] = """<img src="angree_blue_smile"\>"""
            emojis1["(boom)"] = """<img src="boom_smile"\>"""
            emojis1["(angry_sik)"] = """<img src="angre_sik_smile"\>"""
            emojis1["(puke)"] = """<img src="puke_smile"\>"""
            emojis1["(ninja)"] = """<img src="ninja_smile"\>"""
            emojis1["(angry)"] = """<img src="angree_smile"\>"""
            emojis1["(stareye)"] = """<img src="stareye_smile"\>"""
            emojis1["(clown)"] = """<img src="clawn_smile"\>"""
            emojis1["(wow)"] = """<img src="bigeye_smile"\>"""
            emojis1["(headset)"] = """<img src="intro_smile"\>"""
            emojis1["(kissed)"] = """<img src="bliss_smile"\>"""
            emojis1["(hypnos)"] = """<img src="dizziness_smile"\>"""
            emojis1["(nerd)"] = """<img src="smart_smile"\>"""
            emojis1["(sweat)"] = """<img src="sweat_smile"\>"""
            emojis1["(sweat)"] = """<img src="sweat_smile"\>"""
            emojis1["(chrp)"] = """<img src="hendtrail_smile"\>"""
            emojis1["(sing)"] = """<img src="whistle_smile"\>"""
            emojis1["(yawn)"] = """<img src="yawn_smile"\>"""
            emojis1["(kiss)"] = """<img src="kiss_smile"\>"""
            emojis1["(zzz)"] = """<img src="sleep_smile"\>"""
            emojis1["(scream)"] = """<img src="fear_smile"\>"""
            emojis1["(evil)"] = """<img src="evil_smile"\>"""
            emojis1["(hmm)"] = """<img src="wondering_smile"\>"""
            emojis1["(toosad)"] = """<img src="sob_smile"\>"""
            emojis1["(sad)"] = """<img src="dull_smile"\>"""
            emojis1["(yum)"] = """<img src="wink2_smile"\>"""
            emojis1["(rolf)"] = """<img src="happytear_smile"\>"""
            emojis1["(rofi)"] = """<img src="happytear_smile"\>"""
            emojis1["(smile)"] = """<img src="hahaha_smile"\>"""

            emojis1["(angree_blue_green)"] = """<img src="angree_blue_green_smile"\>"""
            emojis1["(bigeye_pink)"] = """<img src="bigeye_pink_smile"\>"""
            emojis1["(bliss_pink)"] = """<img src="bliss_pink_smile"\>"""
            emojis1["(blush)"] = """<img src="blush_smile"\>"""
            emojis1["(boom_violet)"] = """<img src="boom_violet_smile"\>"""
            emojis1["(checky_wink_green)"] = """<img src="cheky_wink_green_smile"\>"""
            emojis1["(clawn)"] = """<img src="dracula_smile"\>"""
            emojis1["(cowboy)"] = """<img src="cowboy_smile"\>"""
            emojis1["(cry_blue)"] = """<img src="cry_blue_smile"\>"""
            emojis1["(dracula)"] = """<img src="clown_smile"\>"""
            emojis1["(girl)"] = """<img src="girl_smile"\>"""
            emojis1["(grumpy)"] = """<img src="grumpy_smile"\>"""
            emojis1["(ghost)"] = """<img src="kissing_heart_smile"\>"""
            emojis1["(slightly_smile)"] = """<img src="slightly_smile"\>"""
            emojis1["(smile_blue)"] = """<img src="smile_blue_smile"\>"""
            emojis1["(smirk)"] = """<img src="smirk_smile"\>"""
            emojis1["(wink_blue)"] = """<img src="wink_blue_smile"\>"""
            emojis1["(wondering_violet)"] = """<img src="wondering_violet_smile"\>"""
            emojis1["(dp)"] = """<img src="yum_smile"\>"""
            emojis1["(haha_smile)"] = """<img src="hahaha_smile"\>"""
            emojis1["(moon)"] = """<img src="moon_smile"\>"""
            emojis1["(foot_ball)"] = """<img src="football_smile"\>"""
            emojis1["(basket_ball)"] = """<img src="basketball_smile"\>"""
            emojis1["(donut)"] = """<img src="donut_smile"\>"""
            emojis1["(ice_cr)"] = """<img src="ice_cream2_smile"\>"""
            emojis1["(zorroz)"] = """<img src="zorro_smile"\>"""
            emojis1["(bell)"] = """<img src="bell_smile"\>"""
            emojis1["(drum)"] = """<img src="drum_smile"\>"""
            emojis1["(guitar)"] = """<img src="guitar_smile"\>"""
            emojis1["(palette)"] = """<img src="palette_smile"\>"""
            emojis1["(pear)"] = """<img src="pear_smile"\>"""
            emojis1["(lemon)"] = """<img src="lemon_smile"\>"""

            // These keys have no parentheses; the pattern also lists "B|", which lowercases to the
            // key "b|", and CASE_INSENSITIVE lets "|D" and "|d" match either way.
            emojis1["|D"] = """<img src="hehe_smile"\>"""
            emojis1[";|("] = """<img src="underblack_smile"\>"""
            emojis1["<?"] = """<img src="question_smile"\>"""
            emojis1["o)"] = """<img src="angel_smile"\>"""
            emojis1["|d"] = """<img src="hehe_smile"\>"""
            emojis1["<3"] = """<img src="inlove_smile"\>"""
            emojis1["$)"] = """<img src="money_smile"\>"""
            emojis1["b|"] = """<img src="cool_smile"\>"""
            emojis1[";|)"] = """<img src="happy_smile"\>"""
            emojis1[";)"] = """<img src="wink_smile"\>"""
            emojis1[";p"] = """<img src="cheky_wink_smile"\>"""


            emojis1[";("] = """<img src="hmm_smile"\>"""


            // A real newline character, not backslash-n, so line breaks in a message become br
            // tags in the HTML output.
            emojis1["\n"] = """<br/>"""
            // A web address has no fixed text: its snippet sits under the address pattern, and $0
            // stands for the address itself.
            emojis1[webAddress] = """<a href="$0">$0</a>"""
            // Key is the literal text "#[freeminutes]*"; in the pattern each bracket and the star
            // are escaped so they match themselves.
            emojis1["#[freeminutes]*"] = """<a href="minutes">GET MORE</a>"""
            emojis1[":p"] = """<img src="cheeky_smile"\>"""
            emojis1[":d"] = """<img src="laugh_smile"\>"""
            emojis1[":x"] = """<img src="cant_talk_smile"\>"""
            emojis1[":o"] = """<img src="surprised_smile"\>"""
            emojis1[":)"] = """<img src="smile_smile"\>"""
            emojis1[":$"] = """<img src="shy_smile"\>"""
            emojis1[":("] = """<img src="sad_smile"\>"""
            emojis1[":s"] = """<img src="worried_smile"\>"""
            emojis1[":'("] = """<img src="cry_smile"\>"""
            emojis1[":|"] = """<img src="speechless_smile"\>"""

            // Each alternative but the web address has a matching key in emojis1, once the match
            // is lowercased; the web address takes the snippet under its pattern. The
            // pattern is CASE_INSENSITIVE, so ":D" and ":d" both match. Where two alternatives
            // could match at the same position, the one listed first wins. Nothing after a match
            // is tried again: find() resumes scanning after the end of that match.
            val regExp = "" +
                    "(\\(!\\))|" +
                    "(\\(devil\\))|" +
                    "(\\(shit\\))|" +
                    "(\\(bug\\))|" +
                    "(\\(alien\\))|" +
                    "(\\(cards\\))|" +
                    "(\\(bike\\))|" +
                    "(\\(car\\))|" +
                    "(\\(van\\))|" +
                    "(\\(cocktail\\))|" +
                    "(\\(ice_cream\\))|" +
                    "(\\(wine\\))|" +
                    "(\\(rainbow\\))|" +
                    "(\\(earth\\))|" +
                    "(\\(cloudy\\))|" +
                    "(\\(sunny\\))|" +
                    "(\\(cactus\\))|" +
                    "(\\(palma\\))|" +
                    "(\\(clover\\))|" +
                    "(\\(leaf\\))|" +
                    "(\\(flower\\))|" +
                    "(\\(rose\\))|" +
                    "(\\(pizza\\))|" +
                    "(\\(fries\\))|" +
                    "(\\(cake\\))|" +
                    "(\\(cherry\\))|" +
                    "(\\(apple\\))|" +
                    "(\\(gralien\\))|" +
                    "(\\(ball\\))|" +
                    "(\\(dog\\))|" +
                    "(\\(cat\\))|" +
                    "(\\(nolisten\\))|" +
                    "(\\(notell\\))|" +
                    "(\\(nosee\\))|" +
                    "(\\(together\\))|" +
                    "(\\(family\\))|" +
                    "(\\(beer\\))|" +
                    "(\\(music\\))|" +
                    "(\\(snail\\))|" +
                    "(\\(ham\\))|" +
                    "(\\(ox\\))|" +
                    "(\\(rein\\))|" +
                    "(\\(lamp\\))|" +
                    "(\\(leter\\))|" +
                    "(\\(coffee\\))|" +
                    "(\\(cola\\))|" +
                    "(\\(juice\\))|" +
                    "(\\(phone\\))|" +
                    "(\\(lips\\))|" +
                    "(\\(bheart\\))|" +
                    "(\\(heart\\))|" +
                    "(\\(power\\))|" +
                    "(\\(v\\))|" +
                    "(\\(stop\\))|" +
                    "(\\(ok\\))|" +
                    "(\\(handshake\\))|" +
                    "(\\(like\\))|" +
                    "(\\(dislike\\))|" +
                    "(\\(ghost_white\\))|" +
                    "(\\(cold\\))|" +
                    "(\\(angry_blue\\))|" +
                    "(\\(boom\\))|" +
                    "(\\(angry_sik\\))|" +
                    "(\\(puke\\))|" +
                    "(\\(ninja\\))|" +
                    "(\\(angry\\))|" +
                    "(\\(stareye\\))|" +
                    "(\\(clown\\))|" +
                    "(\\(wow\\))|" +
                    "(\\(headset\\))|" +
                    "(\\(kissed\\))|" +
                    "(\\(hypnos\\))|" +
                    "(\\(nerd\\))|" +
                    "(\\(sweat\\))|" +
                    "(\\(sweat\\))|" +
                    "(\\(chrp\\))|" +
                    "(\\(sing\\))|" +
                    "(\\(yawn\\))|" +
                    "(\\(kiss\\))|" +
                    "(\\(zzz\\))|" +
                    "(\\(scream\\))|" +
                    "(\\(evil\\))|" +
                    "(\\(hmm\\))|" +
                    "(\\(toosad\\))|" +
                    "(\\(sad\\))|" +
                    "(\\(dp\\))|" +
                    "(\\(rolf\\))|" +
                    "(\\(rofi\\))|" +
                    "(\\(smile\\))|" +
                    "(\\(angree_blue_green\\))|" +
                    "(\\(bigeye_pink\\))|" +
                    "(\\(bliss_pink\\))|" +
                    "(\\(blush\\))|" +
                    "(\\(boom_violet\\))|" +
                    "(\\(checky_wink_green\\))|" +
                    "(\\(clawn\\))|" +
                    "(\\(cowboy\\))|" +
                    "(\\(cry_blue\\))|" +
                    "(\\(dracula\\))|" +
                    "(\\(girl\\))|" +
                    "(\\(grumpy\\))|" +
                    "(\\(ghost\\))|" +
                    "(\\(slightly_smile\\))|" +
                    "(\\(smile_blue\\))|" +
                    "(\\(smirk\\))|" +
                    "(\\(wink_blue\\))|" +
                    "(\\(wondering_violet\\))|" +
                    "(\\(yum\\))|" +
                    "(\\(zorroz\\))|" +
                    "(\\(haha_smile\\))|" +
                    "(\\(moon\\))|" +
                    "(\\(foot_ball\\))|" +
                    "(\\(basket_ball\\))|" +
                    "(\\(donut\\))|" +
                    "(\\(ice_cr\\))|" +
                    "(\\(bell\\))|" +
                    "(\\(drum\\))|" +
                    "(\\(guitar\\))|" +
                    "(\\(palette\\))|" +
                    "(\\(pear\\))|" +
                    "(\\(lemon\\))|" +
                    "(\\|D)|" +
                    "(;\\|\\()|" +
                    "(\\<\\?)|" +
                    "(o\\))|" +
                    "(\\|d)|" +
                    "(\\<3)|" +
                    "(\\$\\))|" +
                    "(B\\|)|" +
                    "(b\\|)|" +
                    "(;\\|\\))|" +
                    "(;\\))|" +
                    "(;p)|" +
                    "(;\\()|" +
                    "(\n)|" +
                    "(?:ht|f)tp://\\S+(?<![!.?])|" +
                    "(\\#\\[freeminutes\\]\\*)|" +
                    "(:p)|" +

                    "(:d)|" +
                    "(:x)|" +
                    "(:o)|" +
                    "(:\\))|" +
                    "(:\\$)|" +
                    "(:\\()|" +
                    "(:s)|" +
                    "(:'\\()|" +
                    "(:\\|)"
            // "(\n)" in regExp is a Kotlin escape, so the pattern holds a literal newline and
            // matches it as is.
            emojiPattern1 = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE)
        }

        /**
         * Returns the length in chars of the token that ends exactly at the end of s, or 0 when
         * none does or s is empty. For "hi :)" the match ":)" spans 3..5, so the result is 2.
         * Because find() never rescans inside a match, ":))" gives 0: ":)" covers 0..2 and the
         * last ")" starts no token.
         */
        fun getLastSmileLength(s: String): Int {
            var byteLen = 0
            val emo = emojiPattern1.matcher(s)
            while (emo.find()) {
                // Matches come in ascending order, so the first one ending at s.length is the last
                // token in s and the scan can stop there.
                if (emo.end() == s.length) {
                    byteLen = emo.end() - emo.start()
                    break
                }
            }
            return byteLen
        }

        /**
         * Replaces the message text of conver with its HTML form, changing the given object in
         * place and returning that same reference. A null conver, null zangiMessages or null msg
         * returns conver untouched.
         */
        fun parseEmojiForConv(conver: Conversation?): Conversation? {
            var messageIn = if (conver?.zangiMessages == null) null else conver?.zangiMessages?.msg

            if (messageIn != null) {
                // Elvis binds tighter than ==, so a null hasSmile counts as 0 and also skips
                // parsing. Parsing goes ahead when hasSmile is nonzero or when zangiMessageInfo
                // itself is null.
                if (conver?.zangiMessages?.zangiMessageInfo != null && (conver?.zangiMessages?.zangiMessageInfo?.hasSmile?:0 == 0)) {
                    return conver
                }
                // msg is known to be non-null here, so the !! holds. The text becomes HTML only
                // when a token was found; otherwise parseEmojis returns msg unchanged.
                if (conver?.zangiMessages != null) conver?.zangiMessages?.msg = parseEmojis(conver?.zangiMessages?.msg!!)
            }
            return conver
        }

        /**
         * Returns the HTML form when any token matched and the input unchanged otherwise. "a<b"
         * comes back raw, while "a<b :)" comes back as "a&lt;b " followed by the smile_smile img
         * tag.
         */
        fun parseEmojis(messageIn: String): String {
            val resultString = StringBuilder()
            val hasEmoji = parseEmojisResult(messageIn, resultString)
            return (if (hasEmoji) resultString.toString() else messageIn)
        }

        /**
         * Appends the HTML form of s to resultString without clearing it, so callers pass an empty
         * builder. It returns true when any token matched, including a bare newline or a web
         * address; a null s appends nothing and returns false.
         */
        fun parseEmojisResult(s: String?, resultString: StringBuilder): Boolean {
            if (s == null) return false
            // All matches are gathered first and the output is built from them in a second pass.
            val matchArray = ArrayList<MySimpleMatch>()
            var hasEmoji = false
            val emo = emojiPattern1.matcher(s)
            while (emo.find()) {
                val match = emo.group()
                if (match != null) {
                    // Skips a zero-length match so it never produces an empty entry.
                    if (match.length == 0) continue
                    matchArray.add(MySimpleMatch(emo.start(), emo.end(), match))
                    hasEmoji = true
                }
            }

            // Build the result in order, encoding the plain text between matches
            var last = 0
            for (mf in matchArray) {
                // Plain text between two tokens is HTML-encoded, so a '<' or '&' typed by the user
                // cannot become markup.
                resultString.append(TextUtils.htmlEncode(s.substring(last, mf.start)))
                val uri = emojis1[mf.match!!.lowercase(Locale.getDefault())]
                        ?: if (mf.match!!.matches(Regex(webAddress, RegexOption.IGNORE_CASE))) emojis1[webAddress]!!.replace("\$0", TextUtils.htmlEncode(mf.match!!)) else null
                if (uri != null) {
                    resultString.append(uri)
                } else {
                    // A token with neither a table entry nor a web-address form is kept as its own
                    // encoded text.
                    resultString.append(TextUtils.htmlEncode(s.substring(mf.start, mf.end)))
                }
                last = mf.end
            }
            // Encodes the text after the last token. With no matches this encodes the whole input,
            // but hasEmoji stays false and parseEmojis then ignores the builder.
            resultString.append(TextUtils.htmlEncode(s.substring(last)))

            return hasEmoji
        }

        /**
         * Replaces each ImageSpan in smsg that overlaps 0..sb.length with a CenteredImageSpan over
         * the same range, built from the same drawable and source. getSpans returns an array, so
         * adding and removing spans inside the loop does not disturb the iteration. smsg must
         * really be a SpannableStringBuilder, and each span must have a non-null source, or the
         * cast or the !! throws.
         */
        fun setCentredSpan(sb: StringBuilder, smsg: Spanned) {
            for (span in smsg.getSpans(0, sb.length, ImageSpan::class.java)) {
                val drawable = span.drawable
                val newSpan = CenteredImageSpan(drawable, span.source!!)
                val b = smsg as SpannableStringBuilder
                val start = b.getSpanStart(span)
                val end = b.getSpanEnd(span)
                b.setSpan(newSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                b.removeSpan(span)
            }
        }

        /**
         * Span variant: the raw text of s goes into resultString, and each table token gets a
         * CenteredImageSpan over its own characters, so the text stays readable when copied. Match
         * offsets are positions in s, so they line up with resultString only when it was empty
         * before the call.
         */
        fun parseEmojisResult(s: String?, resultString: SpannableStringBuilder, ress: Resources): Boolean {
            if (s == null) return false
            val matchArray = ArrayList<MySimpleMatch>()
            var hasEmoji = false
            // Appended without HTML encoding, because this path adds spans on top of the text
            // instead of building markup.
            resultString.append(s)
            val emo = emojiPattern1.matcher(s)
            while (emo.find()) {
                val match = emo.group()
                if (match == null || match.isEmpty()) continue
                else {
                    val start = emo.start()
                    val end = emo.end()
                    matchArray.add(MySimpleMatch(start, end, match))
                    hasEmoji = true
                }
            }
            // Walks the matches from last to first; the text is never edited here, so each stored
            // offset stays valid.
            for (r in matchArray.size - 1 downTo 0) {
                val mf = matchArray[r]
                // Web addresses have no lowercase key of their own and get no span. A newline or
                // "#[freeminutes]*" finds its snippet, but that snippet yields no ImageSpan, so
                // those tokens stay as plain text.
                val uri = emojis1[mf.match!!.lowercase(Locale.getDefault())]
                if (uri != null) {
                    // Renders the single snippet with a large-size getter, only to obtain a
                    // drawable already resolved and bounded by getDrawable.
                    val htmlText = Html.fromHtml(uri, SmileGetterItem(ress, false), null)
                    // The rendered text is shorter than the snippet, since an img tag becomes a
                    // single char, so uri.length is a wide enough end bound to catch its
                    // ImageSpan.
                    val spans = htmlText.getSpans(0, uri.length, ImageSpan::class.java)
                    if (spans.size > 0) {
                        val drawable = spans[0].drawable
                        // The span's source is the typed token, such as ":)", not the drawable
                        // name. EXCLUSIVE_EXCLUSIVE stops text typed right at either edge from
                        // joining the span, unlike the INCLUSIVE_EXCLUSIVE flag used in
                        // setCentredSpan.
                        resultString.setSpan(CenteredImageSpan(drawable, mf.match!!), mf.start, mf.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            // True for any match, so "hi\n" returns true even though it gets no image span.
            return hasEmoji
        }
    }
}
