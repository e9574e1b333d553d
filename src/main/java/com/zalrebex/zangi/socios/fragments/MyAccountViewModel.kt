package com.zalrebex.zangi.socios.fragments

import androidx.lifecycle.ViewModel

/**
 * State holder of the account screen, kept across configuration changes by SCMyAccountFragment.
 */
class MyAccountViewModel : ViewModel()
