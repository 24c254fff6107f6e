package com.galvono.shotset.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.galvono.shotset.InstallIdStore
import com.galvono.shotset.entitlement.EntitlementAccess
import com.galvono.shotset.preset.Brand
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Joins the billing server, Razorpay checkout and the local entitlement store. Network work runs
 * on a background thread; status callbacks and [EntitlementBus] run on the main thread.
 */
object ShotSetCheckout {

    private val network = Executors.newSingleThreadExecutor { task ->
        Thread(task, "shotset-billing").apply { isDaemon = true }
    }
    private var launcher: ActivityResultLauncher<Intent>? = null
    /** The status callback of the purchase whose checkout is open. */
    private var pendingStatus: ((String) -> Unit)? = null

    /** Registers the launcher for [RazorpaySubscriptionActivity]; call it in onCreate. */
    fun register(activity: ComponentActivity) {
        val app = activity.applicationContext
        launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val onStatus = pendingStatus ?: {}
            pendingStatus = null
            if (result.resultCode == Activity.RESULT_OK) {
                call(app, onStatus, { verifyLevel(app) }) { level ->
                    EntitlementBus.publish(level)
                    onStatus(
                        if (level == EntitlementAccess.ENTITLEMENT_PRO) "ShotSet Pro is on. Thank you."
                        else "Payment finished, but the server has not confirmed ShotSet Pro. The camera stays on the Free presets.",
                    )
                }
            } else {
                onStatus(
                    result.data?.getStringExtra(RazorpaySubscriptionActivity.EXTRA_ERROR)
                        ?: "Checkout was not completed.",
                )
            }
        }
    }

    /** The level the stored entitlement gives without asking the server. */
    fun cachedLevel(context: Context): String = LocalEntitlement.effectiveLevel(context, false)

    /** Asks the server for the level of the saved session; with no session, nothing is asked. */
    fun refresh(activity: ComponentActivity) {
        val app = activity.applicationContext
        if (LocalEntitlement.token(app) == null) return
        call(app, { EntitlementBus.publish(LocalEntitlement.effectiveLevel(app, false)) }, { verifyLevel(app) }) {
            EntitlementBus.publish(it)
        }
    }

    fun panelNote(level: String): String =
        if (level == EntitlementAccess.ENTITLEMENT_PRO) {
            "ShotSet Pro is active on this phone."
        } else {
            "Free presets. Pro presets unlock with ShotSet Pro under Plans."
        }

    /** Creates a [plan] ("monthly" or "yearly") subscription on the server and opens checkout. */
    fun purchase(activity: ComponentActivity, plan: String, email: String, onStatus: (String) -> Unit) {
        if (email.isBlank()) {
            onStatus("Enter your email to subscribe.")
            return
        }
        val app = activity.applicationContext
        val installId = InstallIdStore.getOrCreate(app)
        call(app, onStatus, {
            val answer = request(
                "/v1/subscriptions", null,
                JSONObject().put("plan", plan).put("email", email).put("installId", installId),
            )
            LocalEntitlement.saveSession(app, answer.getString("sessionToken"), email)
            answer
        }) { answer ->
            pendingStatus = onStatus
            launcher?.launch(
                Intent(activity, RazorpaySubscriptionActivity::class.java)
                    .putExtra(RazorpaySubscriptionActivity.EXTRA_KEY_ID, answer.getString("keyId"))
                    .putExtra(RazorpaySubscriptionActivity.EXTRA_SUBSCRIPTION_ID, answer.getString("subscriptionId"))
                    .putExtra(RazorpaySubscriptionActivity.EXTRA_EMAIL, email),
            )
        }
    }

    /** Restores the subscription bound to [email] and this install id. */
    fun restore(activity: ComponentActivity, email: String, onStatus: (String) -> Unit) {
        if (email.isBlank()) {
            onStatus("Enter the email you subscribed with.")
            return
        }
        val app = activity.applicationContext
        val installId = InstallIdStore.getOrCreate(app)
        call(app, onStatus, {
            val answer = request("/v1/restore", null, JSONObject().put("email", email).put("installId", installId))
            val result = EntitlementAccess.restore(
                answer.optString("storeAccountId").takeIf { !answer.isNull("storeAccountId") },
                answer.optBoolean("pro"),
            )
            if (!answer.isNull("sessionToken")) {
                LocalEntitlement.saveSession(app, answer.getString("sessionToken"), email)
            }
            saveLevel(app, result.entitlement)
        }) { level ->
            EntitlementBus.publish(level)
            onStatus(
                if (level == EntitlementAccess.ENTITLEMENT_PRO) "ShotSet Pro is restored on this phone."
                else "No ShotSet Pro subscription was found for $email.",
            )
        }
    }

    /** Asks the server for the session's level and saves it; returns the effective level. */
    private fun verifyLevel(context: Context): String {
        val answer = request("/v1/entitlement", LocalEntitlement.token(context), null)
        return saveLevel(context, answer.getString("level"))
    }

    private fun saveLevel(context: Context, level: String): String {
        val now = System.currentTimeMillis()
        LocalEntitlement.saveLevel(context, level, EntitlementAccess.graceUntilEpochMs(now, Brand.offlineGraceDays))
        return LocalEntitlement.effectiveLevel(context, true)
    }

    /**
     * Runs [work] off the main thread, then hands its result to [then] on the main thread; an
     * unreachable server goes to [onStatus] instead.
     */
    private fun <T> call(context: Context, onStatus: (String) -> Unit, work: () -> T, then: (T) -> Unit) {
        val main = ContextCompat.getMainExecutor(context)
        network.execute {
            val outcome = try {
                Result.success(work())
            } catch (error: IOException) {
                Result.failure(error)
            } catch (error: JSONException) {
                Result.failure(error)
            }
            main.execute {
                outcome.fold(
                    onSuccess = then,
                    onFailure = { onStatus("The ShotSet server could not be reached. Nothing was changed.") },
                )
            }
        }
    }

    /** POSTs [body] when given, else GETs; the base URL can be pointed elsewhere by `shotset.api`. */
    private fun request(path: String, token: String?, body: JSONObject?): JSONObject {
        val base = System.getProperty("shotset.api")?.takeIf { it.isNotBlank() } ?: Brand.apiBase
        val connection = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
