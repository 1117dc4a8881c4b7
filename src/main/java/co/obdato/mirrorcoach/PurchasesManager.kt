/*
 * Sets up the RevenueCat SDK and checks for a paid entitlement. initialize must run before
 * isPremium, which fetches customer info and reports through its handler whether the "pro"
 * entitlement is active.
 */
package co.obdato.mirrorcoach

import android.content.Context
import android.util.Log
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.getCustomerInfoWith

object PurchasesManager {
    fun initialize(context: Context) {
        Purchases.debugLogsEnabled = true
        // Android
        val configuration = PurchasesConfiguration.Builder(context, "REVENUECAT_API_KEY")
            .build()
        Purchases.configure(configuration)

    }

    fun isPremium(handler: (isPremium: Boolean) -> Unit) {
        Purchases.sharedInstance.getCustomerInfoWith({
            Log.e("VideoDelay", it.toString())
            // Any fetch error is logged and treated as not premium, so the handler is called on
            // both the success and the error path.
            handler(false)
        },{
            var isPremium = false
            if (it.entitlements["pro"]?.isActive == true)
                isPremium = true
            handler(isPremium)
        })
    }
}
