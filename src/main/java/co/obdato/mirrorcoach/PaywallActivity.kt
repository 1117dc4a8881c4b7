/*
 * Shows a paywall as a bare RecyclerView whose rows come from the RevenueCat offerings fetched on
 * creation. The fetch and each purchase answer through callbacks: failures become a long toast,
 * while a purchase that leaves "pro" inactive keeps the screen open without any message.
 */
package co.obdato.mirrorcoach

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.obdato.mirrorcoach.ui.mainscene.PaywallAdapter

import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchaseWith

/**
 * Lists the current offering's packages; a tap buys that package. Closes once the "pro"
 * entitlement is active, and shows the store's error otherwise.
 */
class PaywallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        setContentView(list)
        // The offerings arrive asynchronously, so the list stays empty until this callback sets
        // the adapter; with no current offering it gets an empty list.
        Purchases.sharedInstance.getOfferingsWith(::showError) { offerings ->
            list.adapter = PaywallAdapter(offerings.current?.availablePackages ?: emptyList(), ::purchase)
        }
    }

    private fun purchase(storePackage: Package) {
        // The row's package is bought through the store flow tied to this activity; a user who
        // cancels sees no toast.
        Purchases.sharedInstance.purchaseWith(
            PurchaseParams.Builder(this, storePackage).build(),
            { error, userCancelled -> if (!userCancelled) showError(error) },
            { _, customerInfo -> if (customerInfo.entitlements["pro"]?.isActive == true) finish() }
        )
    }

    private fun showError(error: PurchasesError) {
        Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, PaywallActivity::class.java))
        }
    }
}
