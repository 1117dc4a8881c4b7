// Stand-in for RevenueCat's purchases SDK, which no registry here serves. Only the members the app
// calls. The store is unreachable: the customer is unpaid, a small catalogue kept here lets the
// paywall list packages, and every purchase fails. Only a test's own call to setEntitlementForTest
// grants an entitlement.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(context, apiKey)
    }
}

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String get() = code.description
    override fun toString() = "PurchasesError(code=$code, message='$message', underlyingErrorMessage=$underlyingErrorMessage)"
}

enum class PurchasesErrorCode(val description: String) {
    StoreProblemError("There was a problem with the store."),
}

class EntitlementInfo(val identifier: String, val isActive: Boolean)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class CustomerInfo(val entitlements: EntitlementInfos)

enum class ProductType { SUBS, INAPP, UNKNOWN }

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)

class Period(val value: Int, val unit: Unit, val iso8601: String) {
    enum class Unit { DAY, WEEK, MONTH, YEAR }
}

class PricingPhase(val billingPeriod: Period, val price: Price)

class SubscriptionOption(val id: String, val pricingPhases: List<PricingPhase>) {
    val freePhase: PricingPhase? get() = pricingPhases.firstOrNull { it.price.amountMicros == 0L }
}

class SubscriptionOptions(private val options: List<SubscriptionOption>) : List<SubscriptionOption> by options {
    /** The option without a free phase. */
    val basePlan: SubscriptionOption? get() = options.firstOrNull { it.freePhase == null }
    val freeTrial: SubscriptionOption? get() = options.firstOrNull { it.freePhase != null }
}

class StoreProduct(
    val id: String,
    val type: ProductType,
    val price: Price,
    val period: Period?,
    val subscriptionOptions: SubscriptionOptions?,
)

class Package(val identifier: String, val offering: String, val product: StoreProduct)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Offerings(val current: Offering?, val all: Map<String, Offering>)

class StoreTransaction(val productIds: List<String>)

class PurchaseParams private constructor(val activity: Activity, val storePackage: Package) {
    class Builder(private val activity: Activity, private val storePackage: Package) {
        fun build() = PurchaseParams(activity, storePackage)
    }
}

class Purchases private constructor(val configuration: PurchasesConfiguration) {
    internal val entitlements = mutableMapOf<String, EntitlementInfo>()
    internal val mainHandler = Handler(Looper.getMainLooper())

    val offerings: Offerings = catalogue()

    /** For tests only: grants or takes away an entitlement. */
    fun setEntitlementForTest(identifier: String, active: Boolean) {
        if (active) entitlements[identifier] = EntitlementInfo(identifier, true) else entitlements.remove(identifier)
    }

    companion object {
        var debugLogsEnabled = false
        private var instance: Purchases? = null

        val sharedInstance: Purchases
            get() = instance ?: throw IllegalStateException("Purchases.configure must be called first")

        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration).also { instance = it }

        private fun catalogue(): Offerings {
            val month = Period(1, Period.Unit.MONTH, "P1M")
            val year = Period(1, Period.Unit.YEAR, "P1Y")
            val monthPrice = Price("$2.99", 2_990_000, "USD")
            val yearPrice = Price("$19.99", 19_990_000, "USD")
            val monthly = StoreProduct(
                "pro_monthly", ProductType.SUBS, monthPrice, month,
                SubscriptionOptions(listOf(
                    SubscriptionOption("monthly", listOf(PricingPhase(month, monthPrice))),
                    SubscriptionOption("monthly-trial", listOf(
                        PricingPhase(Period(7, Period.Unit.DAY, "P7D"), Price("Free", 0, "USD")),
                        PricingPhase(month, monthPrice))),
                )))
            val yearly = StoreProduct(
                "pro_yearly", ProductType.SUBS, yearPrice, year,
                SubscriptionOptions(listOf(SubscriptionOption("yearly", listOf(PricingPhase(year, yearPrice))))))
            val lifetime = StoreProduct("pro_lifetime", ProductType.INAPP, Price("$49.99", 49_990_000, "USD"), null, null)
            val offering = Offering("default", listOf(
                Package("\$rc_monthly", "default", monthly),
                Package("\$rc_annual", "default", yearly),
                Package("\$rc_lifetime", "default", lifetime),
            ))
            return Offerings(offering, mapOf("default" to offering))
        }
    }
}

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
    mainHandler.post {
        onError(PurchasesError(PurchasesErrorCode.StoreProblemError, "Billing service unavailable"), false)
    }
}
