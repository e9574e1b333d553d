/*
 * Size tiers in bytes; middle, for example, is 2 * 1024 * 1000 = 2,048,000.
 */
package com.zalrebex.zangi.core.FileWorker

enum class FileSize(val value: Int) {
    verySmall(200 * 1024),
    small(600 * 1024),
    middle(2 * 1024 * 1000),
    large(4 * 1024 * 1000),
    veryLarge(10 * 1024 * 1000),
}
