/*
 * Runs the billing flow end to end against a local BillingServer that each test starts and stops,
 * pointing ShotSetCheckout at it through the shotset.api property. Helpers fill the Plans email
 * and tap Subscribe, then catch the checkout intent. They drive RazorpaySubscriptionActivity's
 * payment callbacks and hand its result back to MainActivity's launcher. The tests check that the
 * level stays free until the server reports paid, that a cancelled checkout shows its error, that
 * restore finds only a paid subscription, and how offline Pro ends at its grace deadline.
 */
package com.galvono.shotset.billing

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.galvono.shotset.Host
import com.galvono.shotset.MainActivity
import com.galvono.shotset.entitlement.EntitlementAccess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.billing.BillingServer

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: BillingServer

    @Before
    fun start() {
        server = BillingServer.start(0)
        // request reads this property on every call, so each billing request goes to the test
        // server; clearing it in stop brings back Brand.apiBase.
        System.setProperty("shotset.api", server.url())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Host.addBackCamera(app)
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("shotset.api")
        Host.shutdownCamera(app)
    }

    /**
     * Billing results reach the screen only after the billing thread finishes and posts to the
     * main thread, so the text is polled for, not read once.
     */
    private fun showing(activity: Activity, text: String) = Host.await(text) { text in Host.texts(activity) }

    /** Subscribes from the Plans page. */
    private fun subscribe(activity: MainActivity, email: String): Intent {
        Host.type(activity, "Email for restore", email)
        Host.click(activity, "Subscribe")
        // The subscription request runs on the billing thread, so the test polls until the
        // launcher's intent is recorded.
        Host.await("checkout") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Plays Razorpay's part in [RazorpaySubscriptionActivity], then hands its result back. */
    private fun checkout(activity: MainActivity, started: Intent, pay: (RazorpaySubscriptionActivity) -> Unit) {
        val razorpay = Robolectric.buildActivity(RazorpaySubscriptionActivity::class.java, started).setup().get()
        pay(razorpay)
        // receiveResult hands the checkout's result code and intent to the launcher set up in
        // register, whose callback writes the status text.
        shadowOf(activity).receiveResult(started, shadowOf(razorpay).resultCode, shadowOf(razorpay).resultIntent)
    }

    @Test
    fun subscribeStaysFreeUntilTheServerSaysPaid() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        Host.click(activity, "Plans")
        // With no email, purchase shows the prompt and sends no request.
        Host.click(activity, "Subscribe")
        assertTrue("Enter your email to subscribe." in Host.texts(activity))

        val started = subscribe(activity, "me@example.com")
        assertEquals(RazorpaySubscriptionActivity::class.java.name, started.component?.className)
        assertEquals("rzp_test_standin", started.getStringExtra(RazorpaySubscriptionActivity.EXTRA_KEY_ID))
        assertEquals("sub_standin_1", started.getStringExtra(RazorpaySubscriptionActivity.EXTRA_SUBSCRIPTION_ID))
        assertEquals("me@example.com", started.getStringExtra(RazorpaySubscriptionActivity.EXTRA_EMAIL))
        checkout(activity, started) { it.onPaymentSuccess("pay_1", null) }
        // The OK result starts verifyLevel; the server has not marked this session paid, so the
        // saved level stays free.
        showing(activity, "Payment finished, but the server has not confirmed ShotSet Pro. The camera stays on the Free presets.")
        assertEquals("free", ShotSetCheckout.cachedLevel(app))

        // Paid on the server: the next resume turns Pro on and a Pro preset opens.
        server.markPaid(LocalEntitlement.token(app)!!)
        Host.click(activity, "Back to camera")
        controller.pause().resume()
        showing(activity, "ShotSet Pro is active on this phone.")
        Host.click(activity, "Water")
        // Three matches mean the header, the panel line and the button show Silky Water, so the
        // Pro preset opened.
        assertEquals(3, Host.texts(activity).count { it == "Silky Water" })
    }

    @Test
    fun cancelledCheckoutReportsItsError() {
        val activity = Host.start()
        Host.click(activity, "Plans")
        val started = subscribe(activity, "me@example.com")
        // The message given to onPaymentError is expected on screen as the status, and the level
        // stays free.
        checkout(activity, started) { it.onPaymentError(0, "Payment cancelled by user.", null) }
        showing(activity, "Payment cancelled by user.")
        assertEquals("free", ShotSetCheckout.cachedLevel(app))
    }

    @Test
    fun restoreFindsOnlyAPaidSubscription() {
        val activity = Host.start()
        Host.click(activity, "Plans")
        Host.type(activity, "Email for restore", "someone@example.com")
        // Before any subscription exists, restore finds nothing and the message names the email.
        Host.click(activity, "Restore with this email")
        showing(activity, "No ShotSet Pro subscription was found for someone@example.com.")

        // purchase saves the session token for this email, so marking that token paid makes a
        // restore with the same email report Pro.
        subscribe(activity, "me@example.com")
        server.markPaid(LocalEntitlement.token(app)!!)
        Host.click(activity, "Restore with this email")
        showing(activity, "ShotSet Pro is restored on this phone.")
        assertEquals("pro", ShotSetCheckout.cachedLevel(app))
    }

    @Test
    fun offlineProLastsUntilTheGraceDeadline() {
        // With the server stopped, the request fails with an IOException and call shows the
        // unreachable message instead of saving anything.
        server.stop()
        val activity = Host.start()
        Host.click(activity, "Plans")
        Host.type(activity, "Email for restore", "me@example.com")
        Host.click(activity, "Subscribe")
        showing(activity, "The ShotSet server could not be reached. Nothing was changed.")

        val now = System.currentTimeMillis()
        // The session and level are written straight to the store, with a grace deadline one
        // minute ahead.
        LocalEntitlement.saveSession(app, "token", "me@example.com")
        LocalEntitlement.saveLevel(app, "pro", now + 60_000)
        var published: String? = null
        EntitlementBus.onLevel = { published = it }
        // A token is saved, so refresh asks the server, fails, and its failure path publishes the
        // cached level, which is pro while within grace.
        ShotSetCheckout.refresh(activity)
        Host.await("offline level") { published != null }
        assertEquals("pro", published)
        // A deadline one millisecond past makes the offline level free, while effectiveLevel with
        // the server reachable still returns the saved pro.
        LocalEntitlement.saveLevel(app, "pro", now - 1)
        assertEquals("free", ShotSetCheckout.cachedLevel(app))
        assertEquals("pro", LocalEntitlement.effectiveLevel(app, backendReachable = true))
        // A deadline equal to now still counts as within grace; a null deadline gives free.
        assertEquals("pro", EntitlementAccess.featureLevel("pro", now, false, now).level)
        assertEquals("free", EntitlementAccess.featureLevel("pro", null, false, now).level)
        // An empty store account id gives free even when the store reports Pro.
        assertEquals("free", EntitlementAccess.restore("", storeReportsPro = true).entitlement)
    }
}
