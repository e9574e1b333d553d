/*
 * Empty open superclass, so the factory methods can return any payload.
 */
package com.zalrebex.zangi.core.Signaling

open class SignalingBase
