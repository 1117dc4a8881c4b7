/*
 * Lists RevenueCat packages in a RecyclerView, one row per package showing a title and a price
 * line, and hands the tapped Package to didChoosePackage. onBindViewHolder stores the package in
 * the holder's item, and the holder's click handler reports that item. The wording comes from the
 * product type and its ISO 8601 period, mapped to words by lookup helpers, and the Period
 * extensions fall back to the raw code.
 */
package co.obdato.mirrorcoach.ui.mainscene

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import obdato.co.mirrorcoach.R

import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Period
import com.revenuecat.purchases.ProductType

class PaywallAdapter(
    var packages: List<Package>,
    var didChoosePackage: (Package) -> Unit
) : RecyclerView.Adapter<PaywallAdapter.PackageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.paywall_item, parent, false)
        return PackageViewHolder(view, didChoosePackage)
    }

    override fun onBindViewHolder(viewHolder: PackageViewHolder, position: Int) {
        // position indexes packages directly. Because packages is a var, replacing it without
        // notifying the adapter leaves getItemCount and the shown rows out of step.
        val packageObject = packages[position]
        viewHolder.item = packageObject
        val product = packageObject.product
        val price = product.price.formatted
        val subscriptionOptions = product.subscriptionOptions
        val subscriptionOptionId = subscriptionOptions?.basePlan?.id
        val freeTrial = product.subscriptionOptions?.freeTrial
        var priceString = ""
        var title = packageObject.identifier

        if (product.type == ProductType.SUBS) {
            // A subscription with no period returns before any text view is written, though item
            // is already set to this package.
            val subscriptionPeriod = (product.period ?: return)
            val pricePeriodString = subscriptionPeriod.toPerPeriod
            if (freeTrial != null) {
                // For example, a price of "$4.99" with period "P1M" gives "$4.99 per month,
                // \nafter 7 day free trial" and the title "Monthly".
                priceString = "$price $pricePeriodString, \nafter 7 day free trial"
                title = subscriptionPeriod.toTitle
            } else {
                // Without a freeTrial option, the trial wording is still used when the base plan
                // id contains "trial". Missing options count as no trial.
                val hasTrial = subscriptionOptionId?.contains("trial") ?: false
                if (hasTrial) {
                    priceString = "$price $pricePeriodString, \nafter 7 day free trial"
                    title = subscriptionPeriod.toTitle
                } else {
                    priceString = "$price $pricePeriodString"
                    title = subscriptionPeriod.toTitle
                }
            }
        } else if (product.type == ProductType.INAPP) {
            // Other product types keep an empty price and the package identifier as the title.
            priceString = "$price one time"
            title = "Lifetime"
        }
        viewHolder.view.findViewById<TextView>(R.id.paywall_item_title).text = title
        // The description view is hidden on every bind.
        viewHolder.view.findViewById<TextView>(R.id.paywall_item_description).visibility = View.GONE
        viewHolder.view.findViewById<TextView>(R.id.paywall_item_price).text = priceString
    }

    /**
     * Returns null for a null or unlisted code, and the callers then fall back to the raw code.
     */
    fun periodToString(period: String?): String? {
        period?.let {
            return when (period) {
                "P1W" -> "week"
                "P1M" -> "month"
                "P3M" -> "months"
                "P1Y" -> "year"
                else -> null
            }
        }
        return null
    }

    fun periodTitleToString(period: String?): String? {
        period?.let {
            return when (period) {
                "P1W" -> "Weekly"
                "P1M" -> "Monthly"
                "P3M" -> "Monthly"
                "P1Y" -> "Yearly"
                else -> null
            }
        }
        return null
    }

    /**
     * Gives a count with its unit, for example "P3M" becomes "3 months".
     */
    fun periodWithAmountToString(period: String?): String? {
        period?.let {
            return when (period) {
                "P1W" -> "1 week"
                "P1M" -> "1 month"
                "P3M" -> "3 months"
                "P1Y" -> "1 year"
                else -> null
            }
        }
        return null
    }

    /**
     * "P1W" gives "per week"; an unlisted code such as "P6M" gives "per P6M".
     */
    private val Period.toPerPeriod: String get() = "per " + (periodToString(iso8601) ?: iso8601)

    /**
     * "P1Y" gives "Yearly"; an unlisted code is shown as it is.
     */
    private val Period.toTitle: String get() = periodTitleToString(iso8601) ?: iso8601

    override fun getItemCount(): Int {
        return packages.size
    }

    class PackageViewHolder(
        val view: View,
        val didChoosePackage: (Package) -> Unit
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var item: Package? = null

        /**
         * Before the first bind item is null, so a tap does nothing.
         */
        override fun onClick(v: View) {
            item?.let {
                didChoosePackage(it)
            }
        }

        init {
            // The holder registers itself once at creation as the click listener for the whole row
            // view.
            view.setOnClickListener(this)
        }
    }
}
