package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.managers.IconCache;

/**
 * A class for generating icons based on the first letter of the contact's name.
 */
public class LetterTileProvider {
    /**
     * The number of tiles that we switch between. This number must match the size of the
     * TypedArray defined in resources for @array/letter_tile_colors
     */
    private static int tileColorCount;

    /**
     * An initialized instance of a TextPaint object used for drawing the letter onto the tile
     */
    private final TextPaint textPaint = new TextPaint();

    /**
     * Rect object that bounds the area of the letter
     */
    private final Rect textBounds = new Rect();

    /**
     * A canvas that is used to draw bitmaps
     */
    private final Canvas canvas = new Canvas();

    /**
     * The background color of the tile
     */
    private final int backgroundColor;

    /**
     * The colors to use for tiles
     */
    private final TypedArray colors;

    /**
     * The font size used to draw the letter onto the tile
     */
    private final int fontSize;

    private final Bitmap defaultAvatar;

    private final int tileSize;

    /**
     * Char array used as a buffer to draw the letter to the canvas
     */
    private final char[] letters = new char[2];

    public LetterTileProvider(final Context context, boolean largeTile) {
        final Resources res = context.getResources();
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        backgroundColor = res.getColor(R.color.avatar_icon_background_color);
        colors = res.obtainTypedArray(R.array.letter_tile_colors);
        // This is static, so every instance indexes colors with the length read by the most
        // recently constructed provider.
        tileColorCount = colors.length();
        if (largeTile) {
            fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
            tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        } else {
            fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size_tumb);
            tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size_tumb);
        }
        defaultAvatar = IconCache.INSTANCE.loadBitmap(context, R.drawable.ic_default_contact_avatar);
    }

    /**
     * Creates a tile with the initials of the contact.
     *
     * @param name The name of the contact
     * @param secondName The second name of the contact
     * @param idOrHash The value used to pick the tile color
     * @return The drawn bitmap
     */
    public Bitmap createInitialsTile(final String name, final String secondName, long idOrHash) {
        // RGB_565 has no alpha channel, so drawColor below must fill the whole tile before the
        // text is drawn.
        final Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);

        String nameStr = name;
        // An empty name becomes a space so charAt(0) cannot throw. A null name or secondName still
        // throws here or below.
        if(nameStr.isEmpty())
            nameStr = " ";

        char letter = nameStr.charAt(0);
        // Zero means there is no second initial. The draw count below becomes 2 only when this is
        // set, so a stale letters[1] from an earlier call is never drawn.
        char letter1= 0;

        if(secondName.length() >0) {
            letter1 = secondName.charAt(0);
        }

        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        canvas.setBitmap(bitmap);
        canvas.drawColor(backgroundColor);
        textPaint.setColor(pickColor(idOrHash));

        if (isAlphanumeric(letter)) {
            letters[0] = Character.toUpperCase(letter);
            if(letter1 > 0) {
                letters[1] = Character.toUpperCase(letter1);
            }
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(fontSize);
            // Only the first glyph is measured. The baseline sits half its height below the
            // centre, which puts that glyph in the middle vertically; for example, a 96 px tile
            // and a 40 px glyph give a baseline at 48 + 20 = 68.
            textPaint.getTextBounds(letters, 0, 1, textBounds);
            canvas.drawText(letters, 0, letter1 > 0 ? 2 : 1, tileSize/2, tileSize/2 + (textBounds.bottom - textBounds.top)/2, textPaint);
        } else {
            letters[0] = Character.toUpperCase(letter);
            if(letter1 > 0) {
                letters[1] = Character.toUpperCase(letter1);
            }
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letters, 0, 1, textBounds);
            canvas.drawText(letters, 0, letter1 > 0 ? 2 : 1, tileSize/2, tileSize/2 + (textBounds.bottom - textBounds.top)/2, textPaint);
        }
        return bitmap;
    }

    public Bitmap createTextTile(final String name, long idOrHash, int targetSize) {
        Bitmap bitmap = null;
        String nameStr = "";
        // Up to the first two characters are kept and uppercased. An empty name leaves nameStr
        // empty, and the method then returns null.
        if(name.length() > 1) {
            String first = name.substring(0,2).toUpperCase();
            nameStr = first;
        } else if (name.length() == 1) {
            String first = name.substring(0,1).toUpperCase();
            nameStr = first;
        }

        bitmap = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.RGB_565);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        canvas.setBitmap(bitmap);
        Double val = Math.random();
        long identifier = idOrHash == -1 ? val.longValue() : idOrHash;
        canvas.drawColor(backgroundColor);
        textPaint.setColor(pickColor(identifier));
        if(!TextUtils.isEmpty(nameStr)) {
            textPaint.setTextSize(fontSize);
            textPaint.setAntiAlias(true);
            // Only the first character is measured for vertical centring, even when two are drawn.
            textPaint.getTextBounds(nameStr, 0, 1, textBounds);
            canvas.drawText(nameStr, 0, nameStr.length(), targetSize / 2, targetSize / 2 + (textBounds.bottom - textBounds.top) / 2, textPaint);
            return bitmap;
        }

        return null;
    }

    public Bitmap createTextTileWithFont(String conversationName, long identifier, int font, int tile_size) {
        Bitmap bitmap = null;
        String nameStr = "";
        // Unlike createTextTile, the characters are kept in their original case.
        if(conversationName.length() > 1) {
            String first = conversationName.substring(0,2);
            nameStr = first;
        } else if (conversationName.length() == 1) {
            String first = conversationName.substring(0,1);
            nameStr = first;
        }

        bitmap = Bitmap.createBitmap(tile_size, tile_size, Bitmap.Config.RGB_565);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        canvas.setBitmap(bitmap);
        Double val = Math.random();
        long identifier1 = identifier == -1 ? val.longValue() : identifier;
        canvas.drawColor(backgroundColor);
        textPaint.setColor(pickColor(identifier1));
        // The text is drawn at the font size passed in, not the one chosen in the constructor.
        if(!TextUtils.isEmpty(nameStr)) {
            textPaint.setTextSize(font);
            textPaint.setAntiAlias(true);
            textPaint.getTextBounds(nameStr, 0, 1, textBounds);
            canvas.drawText(nameStr, 0, nameStr.length(), tile_size / 2, tile_size / 2 + (textBounds.bottom - textBounds.top) / 2, textPaint);
            return bitmap;
        }

        return null;
    }



    /**
     * Creates a tile with the first letter of the name on the given background color.
     *
     * @param name The name of the contact
     * @return The drawn bitmap
     */
    public Bitmap createColoredLetterTile(final String name, final int color, final int targetSize) {
        final Bitmap bitmap = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.RGB_565);
        String nameStr = name;
        if(TextUtils.isEmpty(nameStr))
            nameStr = " ";

        char letter = nameStr.charAt(0);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        canvas.setBitmap(bitmap);
        canvas.drawColor(color);
        textPaint.setAntiAlias(true);
        if (isAlphanumeric(letter)) {
            letters[0] = Character.toUpperCase(letter);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letters, 0, 1, textBounds);
            canvas.drawText(letters, 0, 1, targetSize/2, targetSize/2 + (textBounds.bottom - textBounds.top)/2, textPaint);
        } else {
            letters[0] = Character.toUpperCase(letter);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letters, 0, 1, textBounds);
            canvas.drawText(letters, 0, 1, targetSize/2, targetSize/2 + (textBounds.bottom - textBounds.top)/2, textPaint);
        }
        return bitmap;
    }

    /**
     * @param idOrHash The value used to generate the tile color
     * @return A color used as the tile background color
     */
    public int pickColor(long idOrHash) {
        // Java's remainder keeps the sign of the dividend, so a negative id gives a negative index
        // and Math.abs folds it into 0..tileColorCount-1; for example, -7 % 5 = -2 becomes 2. An
        // empty color array makes the modulo throw ArithmeticException.
        final int color = (int) Math.abs(idOrHash % tileColorCount);
        return colors.getColor(color, Color.BLACK);
    }

    /**
     * Returns true if this character is upper or lower case alphabetic, or numeric.
     */
    private static boolean isAlphanumeric(final char c) {
        // Only ASCII letters and digits count, so accented or non-Latin initials return false.
        return ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

}
