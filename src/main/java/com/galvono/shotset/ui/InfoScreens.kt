/*
 * Renders the app's information pages in Compose: a shared frame with a back button, a scrolling
 * body chosen by the InfoPage value, and a legal footer pinned below it. The caller owns
 * navigation, because the Settings, Paywall and Devices links only call onOpen with another page
 * and the back button only calls onBack. The paywall body keeps its own remembered state (the
 * monthly/yearly toggle, the restore email and a status note) and hands subscribe and restore to
 * ShotSetCheckout, whose callback text replaces the note. The devices body reads or creates this
 * install's id and shows it with account rules taken from Brand.
 */
package com.galvono.shotset.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvono.shotset.InstallIdStore
import com.galvono.shotset.billing.LocalEntitlement
import com.galvono.shotset.billing.ShotSetCheckout
import com.galvono.shotset.preset.Brand

/**
 * Hosts one page at a time. Switching pages is done by the caller changing page after onOpen or
 * onBack.
 */
@Composable
fun InfoPageScreen(
    page: InfoPage,
    palette: ShotSetPalette,
    onBack: () -> Unit,
    onOpen: (InfoPage) -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(20.dp, 28.dp)
    ) {
        TextButton(onClick = onBack) { Text("Back to camera", color = palette.accent) }
        // weight(1f) gives this column only the height left after the back button and footer,
        // which keeps the footer at the bottom and gives verticalScroll the bounded height it
        // needs.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The page bodies emit their elements straight into this column, so the 12.dp spacedBy
            // gap applies between every text and button they draw.
            when (page) {
                InfoPage.Settings -> SettingsBody(palette, onOpen)
                InfoPage.Help -> HelpBody(palette)
                InfoPage.Paywall -> PaywallBody(palette, onOpen)
                InfoPage.Devices -> DevicesBody(palette)
            }
        }
        LegalFooter(palette)
    }
}

/**
 * Has no container of its own and relies on the caller's Column for layout and scrolling.
 */
@Composable
private fun SettingsBody(palette: ShotSetPalette, onOpen: (InfoPage) -> Unit) {
    Text("Settings", color = palette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Medium)
    Text("About", color = palette.accent, fontSize = 13.sp)
    Text(Brand.name, color = palette.textPrimary, fontSize = 18.sp)
    Text(Brand.tagline, color = palette.textSecondary, fontSize = 15.sp)
    Text(
        "Photos stay on this phone. Billing is not connected in this build, and analytics stay off.",
        color = palette.textSecondary, fontSize = 15.sp
    )
    // Each button only reports the target page through onOpen and does not navigate by itself.
    Button({ onOpen(InfoPage.Help) }, colors = ButtonDefaults.buttonColors(palette.surface, palette.textPrimary)) { Text("Help") }
    Button({ onOpen(InfoPage.Paywall) }, colors = ButtonDefaults.buttonColors(palette.surface, palette.textPrimary)) { Text("ShotSet Pro") }
    Button({ onOpen(InfoPage.Devices) }, colors = ButtonDefaults.buttonColors(palette.surface, palette.textPrimary)) { Text("This phone") }
}

@Composable
private fun HelpBody(palette: ShotSetPalette) {
    Text("Help", color = palette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Medium)
    HelpBlock(palette, "The phone cannot hold a long shutter", "ShotSet uses the public camera API. On many Samsung phones that stops near 1/7 second, even when the built-in camera app goes longer. The panel says so and stacks frames instead of pretending.")
    HelpBlock(palette, "Tripod and stabilisation", "Mark the tripod switch when the phone is locked down. Optical stabilisation is turned off so it does not drift during a long frame.")
    HelpBlock(palette, "RAW", "DNG is written only when this lens reports RAW. Otherwise the photo is JPEG.")
    HelpBlock(palette, "Photos are not uploaded", "Nothing leaves the phone unless you share it yourself.")
}

@Composable
private fun PaywallBody(palette: ShotSetPalette, onOpen: (InfoPage) -> Unit) {
    // Only plans whose entitlement is "pro" are offered. If several share a period, the first in
    // Brand.plans wins.
    val offers = Brand.plans.filter { it.entitlement == "pro" }
    // Starts on yearly and survives recomposition, but resets whenever this body leaves the
    // composition.
    var yearly by remember { mutableStateOf(true) }
    // Periods are ISO 8601 durations: one year or one month.
    val selected = offers.firstOrNull { it.period == (if (yearly) "P1Y" else "P1M") }

    Text("ShotSet Pro", color = palette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Medium)
    Text(
        "Free keeps 8 presets and Easy mode, with no ads. Pro adds the other presets, Smart mode, Pro controls, RAW, and custom presets.",
        color = palette.textSecondary, fontSize = 15.sp
    )
    // The active choice gets accent/accentOn colours and the other gets surface/textPrimary, so
    // the pair reads as a toggle.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ yearly = false }, colors = ButtonDefaults.buttonColors(
            if (!yearly) palette.accent else palette.surface,
            if (!yearly) palette.accentOn else palette.textPrimary
        )) { Text("Monthly") }
        Button({ yearly = true }, colors = ButtonDefaults.buttonColors(
            if (yearly) palette.accent else palette.surface,
            if (yearly) palette.accentOn else palette.textPrimary
        )) { Text("Yearly") }
    }
    // When no pro plan has the chosen period, for example no "P1M" entry while Monthly is picked,
    // selected is null and this shows "Price unavailable".
    Text(selected?.displayPrice ?: "Price unavailable", color = palette.accent, fontSize = 32.sp)
    Text(periodLabel(selected?.period), color = palette.textSecondary, fontSize = 14.sp)
    // A missing plan or a missing trial both give 0, which hides the trial line below.
    val trial = selected?.trialDays ?: 0
    // Subscribe and restore both write this one note, so whichever callback fires last is what the
    // user sees.
    var restoreNote by remember { mutableStateOf<String?>(null) }
    if (trial > 0) Text("$trial-day free trial. Price includes GST.", color = palette.textPrimary, fontSize = 14.sp)
    Text(
        "ShotSet Pro is ₹99 a month or ₹699 a year, including GST, with a 7-day trial. " +
            "This sideload build uses Razorpay test mode when the server is configured for it. " +
            "Google Play Billing is not in this build. iPhone stays on Apple In-App Purchase.",
        color = palette.textSecondary, fontSize = 14.sp
    )
    val context = LocalContext.current
    // Null when the composition's context is not a ComponentActivity. Both buttons then only set a
    // note instead of calling checkout.
    val activity = context as? ComponentActivity
    // Read once from stored entitlement data and then remembered, so typing is not overwritten on
    // recomposition, and a stored email that changes later is not picked up here.
    var email by remember { mutableStateOf(LocalEntitlement.email(context)) }

    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        label = { Text("Email for restore") },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = palette.textPrimary,
            unfocusedTextColor = palette.textPrimary,
            focusedBorderColor = palette.accent,
            unfocusedBorderColor = palette.textSecondary,
            focusedLabelColor = palette.accent,
            unfocusedLabelColor = palette.textSecondary,
            cursorColor = palette.accent
        )
    )
    Button(
        onClick = {
            val host = activity
            if (host == null) {
                restoreNote = "This screen cannot start checkout."
            } else {
                restoreNote = "Contacting ShotSet…"
                // The plan name comes from the toggle as it is at click time. The interim note is
                // set first, and the callback's text replaces it.
                ShotSetCheckout.purchase(host, if (yearly) "yearly" else "monthly", email) { restoreNote = it }
            }
        },
        colors = ButtonDefaults.buttonColors(palette.accent, palette.accentOn)
    ) { Text("Subscribe") }
    Button(
        onClick = {
            val host = activity
            if (host == null) {
                restoreNote = "This screen cannot restore purchases."
            } else {
                // No interim note is set here, so any earlier message stays visible until the
                // callback reports.
                ShotSetCheckout.restore(host, email) { restoreNote = it }
            }
        },
        colors = ButtonDefaults.buttonColors(palette.surface, palette.textPrimary)
    ) { Text("Restore with this email") }
    // Nothing is drawn until either button has set a note.
    restoreNote?.let { Text(it, color = palette.textSecondary, fontSize = 13.sp) }
    Button({ onOpen(InfoPage.Devices) }, colors = ButtonDefaults.buttonColors(palette.surface, palette.textPrimary)) { Text("Phones on your account") }
}

@Composable
private fun DevicesBody(palette: ShotSetPalette) {
    val context = LocalContext.current
    // Called on every recomposition of this body, so getOrCreate must return the same id once one
    // exists.
    val installId = InstallIdStore.getOrCreate(context)
    Text("Manage devices", color = palette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Medium)
    Text("This phone", color = palette.accent, fontSize = 13.sp)
    Text(installId, color = palette.textPrimary, fontSize = 13.sp)
    Text(
        "ShotSet Pro works on ${Brand.maxActiveDevices} phones at a time. The id stored on each phone is a random install id, not an IMEI. Removing a phone frees a seat. The store account keeps Pro.",
        color = palette.textSecondary, fontSize = 15.sp
    )
    Text(
        "No phones are registered in this build. The server that lists them is ${Brand.apiBase} and is not deployed. " +
            "If that server cannot be reached, a phone that already verified Pro keeps it for ${Brand.offlineGraceDays} days. " +
            "The camera still opens after that, on the Free presets.",
        color = palette.textSecondary, fontSize = 14.sp
    )
}

/**
 * Turns an ISO 8601 period into a label. Unrecognised periods are shown as they are, so "P3M"
 * displays as "P3M".
 */
private fun periodLabel(period: String?): String =
    when (period) {
        "P1M" -> "per month"
        "P1Y" -> "per year"
        // Reached when no plan is selected on the paywall.
        null -> "period not set"
        else -> period
    }

@Composable
private fun HelpBlock(palette: ShotSetPalette, title: String, body: String) {
    Text(title, color = palette.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    Text(body, color = palette.textSecondary, fontSize = 14.sp)
}

/**
 * Public so that other screens can reuse it. It expects to be placed inside a Column.
 */
@Composable
fun LegalFooter(palette: ShotSetPalette) {
    // The spacer has no size of its own, so its top padding alone makes a 12.dp gap above the
    // footer text.
    Spacer(Modifier.padding(top = 12.dp))
    Text(
        Brand.legalFooter,
        color = palette.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
    )
}
