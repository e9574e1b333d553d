/*
 * Declares an empty ViewModel subclass holding no state or behavior.
 */
package com.zalrebex.zangi.socios.fragments

import androidx.lifecycle.ViewModel

class IndustryViewModel : ViewModel()
