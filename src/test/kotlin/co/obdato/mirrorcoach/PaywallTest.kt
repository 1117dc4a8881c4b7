/*
 * Covers the paywall screen, the timer that opens it, ads for unpaid users, and the text of the
 * paywall list adapter. Each test launches the main activity and reads the activities it started
 * from its Robolectric shadow, to check which screen or link was opened. Test state kept in
 * Purchases and InterstitialAd (setEntitlementForTest, requestedUnits) is set or cleared before
 * launch, because the launch is when the ads are requested. titleAndPrice reads a row's title and
 * price text views into a pair.
 */
package co.obdato.mirrorcoach

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.obdato.mirrorcoach.ui.mainscene.PaywallAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Period
import com.revenuecat.purchases.Price
import com.revenuecat.purchases.PricingPhase
import com.revenuecat.purchases.ProductType
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.StoreProduct
import com.revenuecat.purchases.SubscriptionOption
import com.revenuecat.purchases.SubscriptionOptions
import obdato.co.mirrorcoach.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Paywall and ads. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    private fun titleAndPrice(item: View) =
        item.findViewById<TextView>(R.id.paywall_item_title).text.toString() to item.findViewById<TextView>(R.id.paywall_item_price).text.toString()

    /**
     * findViewHolderForAdapterPosition returns null for rows that were never laid out, so the list
     * must be measured and laid out before this is used.
     */
    private fun row(list: RecyclerView, position: Int) = titleAndPrice(list.findViewHolderForAdapterPosition(position)!!.itemView)

    @Test
    fun paywallListsTheStorePackagesAndABuyLeavesTheUserUnpaid() {
        val main = AppHost.launch().get()
        val paywallButton = main.findViewById<View>(R.id.paywallButton)
        assertEquals(View.VISIBLE, paywallButton.visibility)
        paywallButton.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PaywallActivity::class.java.name, intent.component!!.className)

        // The paywall is built from the intent the main screen started, so it receives whatever
        // that intent carries.
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java, intent).setup().get()
        AppHost.idle()
        // The paywall's content view is expected to be a single RecyclerView, the first child of
        // the content frame.
        val list = paywall.window.decorView.findViewById<View>(android.R.id.content).let { (it as FrameLayout).getChildAt(0) as RecyclerView }
        // Without an exact measure and layout the list creates no view holders, and row() would
        // fail on a null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        assertEquals(3, list.adapter!!.itemCount)
        // A trial appends a second line after a comma and a newline; the other two packages have
        // no such line.
        assertEquals("Monthly" to "\$2.99 per month, \nafter 7 day free trial", row(list, 0))
        assertEquals("Yearly" to "\$19.99 per year", row(list, 1))
        assertEquals("Lifetime" to "\$49.99 one time", row(list, 2))

        // Tapping the yearly row starts a purchase. Here the store reports a problem as a toast,
        // and the paywall stays open, so the user is still unpaid.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppHost.idle()
        assertEquals("There was a problem with the store.", ShadowToast.getTextOfLatestToast())
        assertFalse(paywall.isFinishing)
    }

    @Test
    fun paywallOpensAfterTenMinutes() {
        val main = AppHost.launch().get()
        // 599 seconds is just under ten minutes, so no activity may have started yet; the next 2
        // seconds pass the mark.
        AppHost.idleFor(599_000)
        assertEquals(null, shadowOf(main).nextStartedActivity)
        AppHost.idleFor(2_000)
        assertEquals(PaywallActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun unpaidUserGetsAdsAndTheBannerButtonOpensTheStore() {
        // A store app on the device that opens market links.
        shadowOf(AppHost.app.packageManager).apply {
            // This registers an activity that accepts VIEW intents for market: links, so the
            // banner button has something to open.
            val store = ComponentName("com.example.store", "Store")
            addActivityIfNotPresent(store)
            addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market"); addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // requestedUnits keeps its entries between tests, so it is cleared before the launch that
        // should add exactly one.
        InterstitialAd.requestedUnits.clear()
        val main = AppHost.launch().get()
        val banner = main.findViewById<FrameLayout>(R.id.bannerContainer).getChildAt(0) as AdView
        // Exactly one banner load is requested on launch.
        assertEquals(1, banner.requests)
        assertEquals("ca-app-pub-3940256099942544/6300978111", banner.adUnitId)
        assertEquals(listOf("ca-app-pub-3940256099942544/1033173712"), InterstitialAd.requestedUnits)
        val bannerButton = main.findViewById<View>(R.id.bannerBtn)
        assertEquals(View.VISIBLE, bannerButton.visibility)
        bannerButton.performClick()
        assertEquals(Uri.parse("market://details?id=com.example.app.pro"), shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun paidUserSeesNoPaywallButtonBannerOrInterstitial() {
        InterstitialAd.requestedUnits.clear()
        // The pro entitlement is set before launch, so the paid state is already in place when the
        // screen decides on ads and the paywall button.
        Purchases.sharedInstance.setEntitlementForTest("pro", true)
        val premium = AppHost.launch().get()
        assertTrue(InterstitialAd.requestedUnits.isEmpty())
        assertEquals(View.GONE, premium.findViewById<View>(R.id.paywallButton).visibility)
        assertEquals(View.GONE, premium.findViewById<View>(R.id.bannerBtn).visibility)
        assertEquals(View.GONE, premium.findViewById<View>(R.id.bannerContainer).visibility)
        assertEquals(0, premium.findViewById<FrameLayout>(R.id.bannerContainer).childCount)
        // A full ten minutes pass, which is past the point where an unpaid user gets the paywall,
        // and still no activity starts.
        AppHost.idleFor(600_000)
        assertEquals(null, shadowOf(premium).nextStartedActivity)
    }

    @Test
    fun interstitialIsShownOnlyOnceFourMinutesHavePassed() {
        val main = AppHost.launch().get()
        // The ads manager is read from a private field of the view model by its name.
        val ads = AppHost.field(main.viewModel, "adsManager") as AdsManager
        var shown = 0
        // Replacing the ad with one whose show only counts lets the test see whether a show was
        // attempted.
        ads.interstitialAd = object : InterstitialAd() {
            override fun show(activity: android.app.Activity) { shown++ }
        }
        // Right after launch less than four minutes have passed, so nothing is shown.
        ads.showInterstitial(main)
        assertEquals(0, shown)
        // lastInterstitial is moved 241 seconds back, one second past four minutes, so the next
        // call shows the ad once.
        ads.javaClass.getDeclaredField("lastInterstitial").apply { isAccessible = true }.setLong(ads, System.currentTimeMillis() - 241_000)
        ads.showInterstitial(main)
        assertEquals(1, shown)
    }

    @Test
    fun adapterLinesForSubscriptionsTrialsAndLifetime() {
        val price = Price("\$1", 1_000_000)
        fun sub(period: Period?, vararg options: SubscriptionOption) =
            Package("p", StoreProduct(ProductType.SUBS, price, period, SubscriptionOptions(options.toList())))
        val plain = SubscriptionOption("monthly", listOf(PricingPhase(price)))
        val trialPlan = SubscriptionOption("monthly-trial", listOf(PricingPhase(price)))
        // P1M and P3M are ISO 8601 periods of one and three months. Apart from the period, the two
        // packages differ only in their option ids, and the expected lines differ in the unit word
        // and the trial text.
        val packages = listOf(sub(Period("P1M"), plain), sub(Period("P3M"), trialPlan))
        val parent = RecyclerView(AppHost.app).apply { layoutManager = LinearLayoutManager(AppHost.app) }
        val adapter = PaywallAdapter(packages) {}
        // Each position is bound into a fresh view holder created with the RecyclerView as its
        // parent, without any layout pass.
        val lines = packages.indices.map { position ->
            titleAndPrice(adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, position) }.view)
        }
        assertEquals(listOf("Monthly" to "\$1 per month", "Monthly" to "\$1 per months, \nafter 7 day free trial"), lines)
        val noPeriod = adapter.onCreateViewHolder(parent, 0)
        // A package with no period must leave the title empty, while the holder still gets its
        // item.
        PaywallAdapter(listOf(sub(null, plain))) {}.onBindViewHolder(noPeriod, 0)
        assertEquals("", noPeriod.view.findViewById<TextView>(R.id.paywall_item_title).text.toString())
        assertTrue(noPeriod.item != null)
    }
}
