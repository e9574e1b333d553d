package com.zalrebex.zangi.socios.components

/**
 * What a ZImageItemView shows: its title in the given font, its image and its position in the row.
 */
class ItemModel(var title: String, var font: Int, var imageId: Int, var position: Int)
