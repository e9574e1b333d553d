/*
 * Builds a fixed list of six smileys, each a CountedText that pairs a drawable resource id, stored
 * through setCount, with the text code at the same index of the parallel array.
 */
package com.zalrebex.zangi.utils;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.items.CountedText;

import java.util.ArrayList;

public class SmileyProvider {
    private ArrayList<CountedText> smileys = new ArrayList<CountedText>();

    public SmileyProvider() {
        Integer[] smileIcons = { R.drawable.hand_like_smile,
                R.drawable.hand_dislike_smile, R.drawable.question_smile,
                R.drawable.hehe_smile, R.drawable.kiss2_smile,
                R.drawable.cant_talk_smile };

        String[] smileTexts = { "(LIKE)", "(DISLIKE)", "<?", "|D", "(LIPS)",
                ":X" };

        // The bound 6 has to match the length of both arrays; adding a smiley means extending both
        // arrays and this bound.
        for (int i = 0; i < 6; i++) {
            CountedText smiley = new CountedText();
            smiley.setCount(smileIcons[i]);
            smiley.setText(smileTexts[i]);
            smileys.add(smiley);
        }
    }

    /**
     * The index must be 0 to 5; any other value throws IndexOutOfBoundsException.
     */
    public CountedText getSmiley(int index) {
        return smileys.get(index);
    }

    /**
     * Returns the internal list itself, so a caller's changes show up in later getSmiley results.
     */
    public ArrayList<CountedText> getSmileys() {
        return smileys;
    }

}
