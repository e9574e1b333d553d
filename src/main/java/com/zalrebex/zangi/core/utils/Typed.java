/*
 * Lets a gallery object report its GalleryObjectType, while @JsonIgnore keeps Jackson from writing
 * that getter out as a "type" property.
 */
package com.zalrebex.zangi.core.utils;

import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.fasterxml.jackson.annotation.JsonIgnore;

public interface Typed {
    @JsonIgnore
    GalleryObjectType getType();
}
