/*
 * Final class that declares no members, so it holds no state or behavior.
 */
package com.zalrebex.zangi.screens.register;

public final class LoginStepSwitchMap {
}
