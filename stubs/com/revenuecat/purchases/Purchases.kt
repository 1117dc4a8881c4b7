// Stand-in for RevenueCat's purchases SDK, which no registry here serves. Only the members the app
// calls. The store is unreachable: the customer is unpaid, a small catalogue kept here lets the
// paywall list packages, and every purchase fails. Only a test's own call to setEntitlementForTest
// grants an entitlement.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class PurchasesConfiguration private constructor() {
    class Builder(context: Context, apiKey: String) {
        fun build() = PurchasesConfiguration()
    }
}

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String get() = code.description
    override fun toString() = "PurchasesError(code=$code, message='$message', underlyingErrorMessage=$underlyingErrorMessage)"
}

enum class PurchasesErrorCode(val description: String) {
    StoreProblemError("There was a problem with the store."),
}

class EntitlementInfo(val isActive: Boolean)

class EntitlementInfos(private val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class CustomerInfo(val entitlements: EntitlementInfos)

enum class ProductType { SUBS, INAPP }

class Price(val formatted: String, val amountMicros: Long)

class Period(val iso8601: String)

class PricingPhase(val price: Price)

class SubscriptionOption(val id: String, val pricingPhases: List<PricingPhase>) {
    val freePhase: PricingPhase? get() = pricingPhases.firstOrNull { it.price.amountMicros == 0L }
}

class SubscriptionOptions(private val options: List<SubscriptionOption>) : List<SubscriptionOption> by options {
    /** The option without a free phase. */
    val basePlan: SubscriptionOption? get() = options.firstOrNull { it.freePhase == null }
    val freeTrial: SubscriptionOption? get() = options.firstOrNull { it.freePhase != null }
}

class StoreProduct(
    val type: ProductType,
    val price: Price,
    val period: Period?,
    val subscriptionOptions: SubscriptionOptions?,
)

class Package(val identifier: String, val product: StoreProduct)

class Offering(val availablePackages: List<Package>)

class Offerings(val current: Offering?)

class StoreTransaction

class PurchaseParams private constructor() {
    class Builder(activity: Activity, storePackage: Package) {
        fun build() = PurchaseParams()
    }
}

class Purchases private constructor() {
    internal val entitlements = mutableMapOf<String, EntitlementInfo>()
    internal val mainHandler = Handler(Looper.getMainLooper())

    val offerings: Offerings = catalogue()

    /** For tests only: grants or takes away an entitlement. */
    fun setEntitlementForTest(identifier: String, active: Boolean) {
        if (active) entitlements[identifier] = EntitlementInfo(true) else entitlements.remove(identifier)
    }

    companion object {
        var debugLogsEnabled = false
        private var instance: Purchases? = null

        val sharedInstance: Purchases
            get() = instance ?: throw IllegalStateException("Purchases.configure must be called first")

        /**
         * The configuration and API key are ignored; the real SDK uses the key to reach
         * RevenueCat's servers.
         */
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases().also { instance = it }

        /**
         * A fixed three-package catalogue; the real SDK fetches the offerings set up in
         * RevenueCat.
         */
        private fun catalogue(): Offerings {
            val monthPrice = Price("$2.99", 2_990_000)
            val yearPrice = Price("$19.99", 19_990_000)
            val monthly = StoreProduct(
                ProductType.SUBS, monthPrice, Period("P1M"),
                SubscriptionOptions(listOf(
                    SubscriptionOption("monthly", listOf(PricingPhase(monthPrice))),
                    SubscriptionOption("monthly-trial", listOf(PricingPhase(Price("Free", 0)), PricingPhase(monthPrice))),
                )))
            val yearly = StoreProduct(
                ProductType.SUBS, yearPrice, Period("P1Y"),
                SubscriptionOptions(listOf(SubscriptionOption("yearly", listOf(PricingPhase(yearPrice))))))
            val lifetime = StoreProduct(ProductType.INAPP, Price("$49.99", 49_990_000), null, null)
            return Offerings(Offering(listOf(
                Package("\$rc_monthly", monthly),
                Package("\$rc_annual", yearly),
                Package("\$rc_lifetime", lifetime),
            )))
        }
    }
}

/**
 * Answers at once from the test-set entitlements and never calls onError; the real SDK fetches
 * customer info from RevenueCat.
 */
fun Purchases.getCustomerInfoWith(onError: (PurchasesError) -> kotlin.Unit, onSuccess: (CustomerInfo) -> kotlin.Unit) =
    onSuccess(CustomerInfo(EntitlementInfos(entitlements.toMap())))

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> kotlin.Unit, onSuccess: (Offerings) -> kotlin.Unit) {
    mainHandler.post { onSuccess(offerings) }
}

/** The store can't be reached: every purchase fails, and the customer stays as they are. */
fun Purchases.purchaseWith(
    params: PurchaseParams,
    onError: (PurchasesError, Boolean) -> kotlin.Unit,
    onSuccess: (StoreTransaction?, CustomerInfo) -> kotlin.Unit,
) {
    // Every purchase fails with a store problem, not as a user cancellation, where the real SDK
    // opens Google Play billing.
    mainHandler.post {
        onError(PurchasesError(PurchasesErrorCode.StoreProblemError, "Billing service unavailable"), false)
    }
}
