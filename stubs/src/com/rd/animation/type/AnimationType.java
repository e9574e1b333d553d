// Stand-in for com.rd.animation.type.AnimationType of the pageindicatorview library
// (com.romandanylyk:pageindicatorview, not served): only the value the app names.
package com.rd.animation.type;

public enum AnimationType {
    SLIDE
}
