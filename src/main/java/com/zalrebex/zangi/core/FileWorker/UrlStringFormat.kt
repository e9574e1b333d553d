package com.zalrebex.zangi.core.FileWorker

enum class UrlStringFormat {
    FORMAT_EMPTY, FORMAT_ALL, TWO_B
}
