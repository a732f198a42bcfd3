/*
 * Lets ViewModelProvider construct BillingViewModel with the four constructor arguments it cannot
 * supply itself.
 */
package ru.quavinia.android.ui

import android.app.Activity
import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import ru.quavinia.android.utils.AppPreferences

class BillingViewModelFactory(private val activity: Activity, private val context: Context, private val webBillingRepository: WebBillingRepository, private val preferences: AppPreferences) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts BillingViewModel or any supertype of it; the cast to T is unchecked, and every
        // other class fails with IllegalArgumentException.
        return if (modelClass.isAssignableFrom(BillingViewModel::class.java)) {
            BillingViewModel(activity, context, webBillingRepository, preferences) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
