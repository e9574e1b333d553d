package com.zalrebex.zangi.core.enums

/**
 * Kind of a sent file, from its extension: audio, a known document type, a document type the app
 * cannot open, or unknown.
 */
enum class FileExtensionType {
    AUDIO,
    PDF,
    DOC,
    DOCX,
    RTF,
    TXT,
    XLS,
    XLSX,
    CSV,
    PPT,
    PPTX,
    ZIP,
    RAR,
    APK,
    DMG,
    EXE,
    /**
     * The last two have no single extension. Their typeStr is just the lowercased name, for
     * example "unsupported_document".
     */
    UNSUPPORTED_DOCUMENT,
    UNKNOWN;

    /** The extension this type stands for, in lower case ("pdf", "docx"). */
    val typeStr: String
        get() = name.lowercase(java.util.Locale.ROOT)
}
