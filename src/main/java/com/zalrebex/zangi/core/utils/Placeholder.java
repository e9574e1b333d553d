/*
 * Declares an empty public class with no members in the utils package.
 */
package com.zalrebex.zangi.core.utils;

public class Placeholder {
}
