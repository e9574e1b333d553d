/*
 * Draws square file-type icons: a 35dp opaque bitmap filled with a color for the extension's
 * group, with the extension text, or "file" for unknown types, centered in white bold sans-serif.
 * The paint, bounds rect and canvas are fields that every `generateIcon` call reuses and
 * reconfigures before drawing.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.utils.AppUtils;

public class FileIconGenerator {

    private final TextPaint textPaint = new TextPaint();
    private final Rect textBounds = new Rect();
    private final Canvas canvas = new Canvas();
    /**
     * Text size in pixels taken from the `extension_tail_size` dimension, applied to the shared
     * paint on each icon.
     */
    private final int extensionTextSize;

    public FileIconGenerator(Context context) {
        Resources resources = context.getResources();
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        this.extensionTextSize = resources.getDimensionPixelSize(R.dimen.extension_tail_size);
    }

    /**
     * Groups extensions into four colors: spreadsheets and installers/executables share one,
     * presentations, PDF and archives another, text documents a third. `UNKNOWN`,
     * `UNSUPPORTED_DOCUMENT` and any type not listed get `other_files_color`.
     */
    private int colorForType(FileExtensionType type, Context context) {
        switch (type) {
            case UNKNOWN:
            case UNSUPPORTED_DOCUMENT:
                return context.getResources().getColor(R.color.other_files_color);
            case CSV:
            case XLS:
            case APK:
            case DMG:
            case EXE:
            case XLSX:
                return context.getResources().getColor(R.color.csv_xls_xlsx_color);
            case PDF:
            case PPT:
            case PPTX:
            case RAR:
            case ZIP:
                return context.getResources().getColor(R.color.pdf_ppt_pptx_zip_color);
            case DOC:
            case DOCX:
            case RTF:
            case TXT:
                return context.getResources().getColor(R.color.doc_docs_rtf_txt_color);
            default:
                return context.getResources().getColor(R.color.other_files_color);
        }
    }

    public Bitmap generateIcon(FileExtensionType type, Context context) {
        int iconSize = AppUtils.scaleDpToPx(35);
        // RGB_565 has no alpha channel, so the icon is fully opaque.
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.RGB_565);
        final String text = (type.equals(FileExtensionType.UNKNOWN) || type.equals(FileExtensionType.UNSUPPORTED_DOCUMENT)) ? "file" : type.getTypeStr();
        Canvas c = canvas;
        c.setBitmap(bitmap);
        c.drawColor(colorForType(type, context));
        textPaint.setTextSize(extensionTextSize);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The baseline sits half the text height below the center. With a 70px icon and 20px-tall
        // bounds, for example, the baseline is at y=45, which places the glyphs roughly in the
        // middle.
        c.drawText(text, 0, text.length(), iconSize / 2,
                iconSize / 2 + (textBounds.bottom - textBounds.top) / 2, textPaint);
        return bitmap;
    }
}
