/*
 * Draws the camera screen from a ViewfinderViewModel and returns early into one full-screen state
 * at a time. The order is an open info page, then the permission gate, then a wait message while
 * capabilities are null, then a message when there is no plan or preset. Only after all of these
 * does it show the live preview with controls laid over it. The preview is a PreviewView inside an
 * AndroidView, handed to the caller through onBind with the resolved settings. Taps write
 * category, selection, tripod and RAW choices straight back to the model, and the shutter calls
 * onCapture.
 */
package com.galvono.shotset.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.galvono.shotset.R
import com.galvono.shotset.ViewfinderViewModel
import com.galvono.shotset.billing.ShotSetCheckout
import com.galvono.shotset.preset.Category
import com.galvono.shotset.preset.Preset
import com.galvono.shotset.resolve.ResolvedSettings
import com.galvono.shotset.resolve.ShutterFormat

/**
 * The camera viewfinder with the applied-settings explanation, the category and preset pickers
 * and the shutter.
 */
@Composable
fun ViewfinderScreen(
    model: ViewfinderViewModel,
    palette: ShotSetPalette,
    onRequestPermission: () -> Unit,
    onBind: (PreviewView, ResolvedSettings) -> Unit,
    onCapture: () -> Unit,
) {
    // Any open info page is reset when the restricted-surfaces mode changes.
    val restrictSurfaces = model.restrictSurfaces

    // While page is non-null it replaces the whole screen; the first callback closes it and the
    // second swaps in another page.
    var page by remember(restrictSurfaces) { mutableStateOf<InfoPage?>(null) }
    page?.let {
        InfoPageScreen(
            it,
            palette,
            { page = null },
            { next -> page = next },
        )
        // Because of this return, the preview state remembered further down leaves composition, so
        // closing the page builds a new PreviewView and runs the bind effect again.
        return
    }

    // Permission is checked before capabilities, so a denied camera never shows the "Reading"
    // message; any model error is passed into the gate.
    if (!model.permissionGranted) {
        PermissionGate(palette, onRequestPermission, model.error)
        return
    }
    // A null capabilities value is treated as still loading unless the model already holds an
    // error, which is shown instead.
    if (model.capabilities == null) {
        MessageScreen(palette, model.error ?: "Reading this phone's camera.")
        return
    }

    val plan = model.resolved
    val preset = model.selected
    // Both values must be present; after this check they are smart-cast to non-null for the rest
    // of the screen.
    if (plan == null || preset == null) {
        MessageScreen(palette, model.error ?: "No preset is loaded.")
        return
    }

    // Kept as state so that the assignment inside the AndroidView factory counts as a key change
    // for the effect below.
    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    // The effect reruns whenever the camera key, the capturing flag or the view changes, and it
    // binds only when not capturing. For example, when the view first appears (previewView goes
    // from null to set), it binds. When a capture ends (capturing goes from true to false), it
    // binds again. When capture starts, it does nothing.
    LaunchedEffect(plan.cameraKey, model.capturing, previewView) {
        if (!model.capturing) {
            previewView?.let { onBind(it, plan) }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(palette.background), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { context ->
                PreviewView(context).apply {
                    // FILL_CENTER scales the preview to cover the whole view and crops the
                    // overflow, rather than letterboxing it.
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    // COMPATIBLE mode renders the preview through a TextureView.
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    // The factory runs once per AndroidView instance, so this assignment happens
                    // once per preview lifetime.
                    previewView = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Header(palette, preset, plan, restrictSurfaces, model.launchNote) { page = it }
            model.error?.let {
                Text(it, color = palette.danger, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }

            // The weighted spacer takes all free height, which pushes the explanation panel and
            // the pickers to the bottom over the preview.
            Spacer(Modifier.weight(1f))

            ExplanationPanel(palette, model, plan)
            CategoryRow(palette, model)
            PresetRow(palette, model)
            ShutterRow(palette, model, plan, model.returnStill, onCapture)
        }
    }
}

@Composable
private fun Header(
    palette: ShotSetPalette,
    preset: Preset,
    plan: ResolvedSettings,
    restrictSurfaces: Boolean,
    launchNote: String?,
    onOpen: (InfoPage) -> Unit,
) {
    Column(modifier = Modifier.padding(top = 28.dp)) {
        // In restricted-surfaces mode the three info-page buttons are not drawn, so no page can be
        // opened from the header.
        if (!restrictSurfaces) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { onOpen(InfoPage.Settings) }) {
                    Text("Settings", color = palette.accent, fontSize = 12.sp)
                }
                TextButton(onClick = { onOpen(InfoPage.Help) }) {
                    Text("Help", color = palette.accent, fontSize = 12.sp)
                }
                TextButton(onClick = { onOpen(InfoPage.Paywall) }) {
                    Text("Plans", color = palette.accent, fontSize = 12.sp)
                }
            }
        }
        Text(stringResource(R.string.app_name), color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.tagline), color = palette.textSecondary, fontSize = 12.sp)
        Text(preset.name, color = palette.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        launchNote?.let {
            Text(it, color = palette.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
        // The checks run in order, so the first failed flag decides the text. For example, applied
        // = true, minimumMet = true and preferredMet = false gives "Configured, with a
        // compromise". The colour depends only on minimumMet, so an unapplied plan that still
        // meets its minimum is drawn in the secondary colour.
        Text(
            text = when {
                !plan.applied -> "Not configured"
                !plan.minimumMet -> "Cannot fully meet this preset"
                !plan.preferredMet -> "Configured, with a compromise"
                else -> "Configured"
            },
            color = if (plan.minimumMet) palette.textSecondary else palette.warning,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun ExplanationPanel(palette: ShotSetPalette, model: ViewfinderViewModel, plan: ResolvedSettings) {
    // The panel's height is capped at 210 dp and the rest scrolls. The 0.88 alpha on the surface
    // lets the preview show faintly through.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 210.dp)
            .verticalScroll(rememberScrollState())
            .background(palette.surface.copy(alpha = 0.88f))
            .padding(12.dp),
    ) {
        Text("What I set and why", color = palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Each explanation gives three stacked lines: the setting name in the accent colour, its
        // value, then the reason.
        plan.explanations.forEach { line ->
            Text(line.setting, color = palette.accent, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
            Text(line.value, color = palette.textPrimary, fontSize = 14.sp)
            Text(line.reason, color = palette.textSecondary, fontSize = 12.sp)
        }
        // The Compromise heading appears only when at least one fallback exists; each fallback is
        // its own warning-coloured line.
        if (plan.fallbacks.isNotEmpty()) {
            Text("Compromise", color = palette.warning, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
            plan.fallbacks.forEach { Text(it, color = palette.warning, fontSize = 12.sp) }
        }
        // Shown only when the model has a fusion value and that value carries a suggestion.
        model.fusion?.suggestion?.let {
            Text(it, color = palette.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
        // Only the first guidance entry is displayed; an empty list shows nothing.
        plan.guidance.firstOrNull()?.let {
            Text(it, color = palette.textPrimary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
        // The lens summary is skipped when the plan has no lens.
        plan.lens?.let { lens ->
            val minNs = lens.exposureMinNs
            val maxNs = lens.exposureMaxNs
            // The shutter range needs both ends; if either is null, the whole range reads "not
            // reported" rather than showing half a range.
            val shutter = if (minNs != null && maxNs != null) {
                ShutterFormat.text(minNs) + "–" + ShutterFormat.text(maxNs)
            } else {
                "not reported"
            }
            // The ISO range follows the same rule; for example, isoMin 100 and isoMax 3200 give
            // "100–3200".
            val iso = if (lens.isoMin != null && lens.isoMax != null) "${lens.isoMin}–${lens.isoMax}" else "not reported"
            Text(
                "This phone reported lens ${lens.id}: shutter $shutter, ISO $iso, " +
                    "manual ${lens.manualSensor.yes()}, RAW ${lens.raw.yes()}, OIS ${lens.ois.yes()}, ${lens.hardwareLevel}.",
                color = palette.textSecondary,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // The entitlement note is always shown, last in the panel, whatever the plan holds.
        Text(
            ShotSetCheckout.panelNote(model.entitlement),
            color = palette.textSecondary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Turns a capability flag into the words used in the lens summary.
 */
private fun Boolean.yes() = if (this) "yes" else "no"

@Composable
private fun CategoryRow(palette: ShotSetPalette, model: ViewfinderViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One button is drawn for each Category entry, in declaration order. A tap always sets the
        // category. It also selects the first catalogue preset of that category, but only when the
        // current selection belongs to another category. If the catalogue has no preset for that
        // category, only the category changes and the preset row is empty.
        Category.entries.forEach { category ->
            val selected = category == model.category
            Button(
                onClick = {
                    model.category = category
                    model.catalogue.firstOrNull { it.category == category }?.let { first ->
                        if (model.selected?.category != category) model.select(first)
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) palette.accent else palette.surface,
                    contentColor = if (selected) palette.accentOn else palette.textPrimary,
                ),
            ) {
                Text(categoryLabel(category), fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun PresetRow(palette: ShotSetPalette, model: ViewfinderViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The list is filtered by the model's category, not by the selected preset's category. The
        // highlight matches on id against selectedId.
        model.catalogue.filter { it.category == model.category }.forEach { preset ->
            val selected = preset.id == model.selectedId
            Button(
                onClick = { model.select(preset) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) palette.accent else palette.surface,
                    contentColor = if (selected) palette.accentOn else palette.textSecondary,
                ),
            ) {
                // Proof-of-concept presets are marked on the button itself.
                val label = if (preset.proofOfConcept) "${preset.name} · PoC" else preset.name
                Text(label, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun ShutterRow(
    palette: ShotSetPalette,
    model: ViewfinderViewModel,
    plan: ResolvedSettings,
    returnStill: Boolean,
    onCapture: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Tripod", color = palette.textPrimary, fontSize = 13.sp)
            // The tripod flag is written straight to the model on each toggle.
            Switch(
                checked = model.tripod,
                onCheckedChange = { model.tripod = it },
                colors = SwitchDefaults.colors(checkedThumbColor = palette.accentOn, checkedTrackColor = palette.accent),
            )
            Spacer(Modifier.width(12.dp))
            Text("RAW", color = palette.textPrimary, fontSize = 13.sp)
            // The switch shows as on only when RAW is wanted and the lens reports RAW. It is
            // disabled when the lens lacks RAW or is null, and then rawWanted keeps its last
            // value, which shows again once a RAW-capable lens is in the plan.
            Switch(
                checked = model.rawWanted && plan.lens?.raw == true,
                onCheckedChange = { model.rawWanted = it },
                enabled = plan.lens?.raw == true,
                colors = SwitchDefaults.colors(checkedThumbColor = palette.accentOn, checkedTrackColor = palette.accent),
            )
        }
        // A model status message appears above the shutter in the success colour.
        model.status?.let { Text(it, color = palette.success, fontSize = 12.sp) }

        Box(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
            // The shutter is disabled while a capture is in progress and whenever the plan was not
            // applied.
            Button(
                onClick = onCapture,
                enabled = !model.capturing && plan.applied,
                shape = CircleShape,
                modifier = Modifier.size(72.dp).clip(CircleShape),
                colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.accentOn),
            ) {
                // The capturing state wins over returnStill, so a pending capture always reads
                // "…".
                Text(
                    text = if (model.capturing) "…" else if (returnStill) "Send" else "Go",
                    fontSize = 16.sp,
                )
            }
        }
    }
}

@Composable
private fun PermissionGate(palette: ShotSetPalette, onRequest: () -> Unit, error: String?) {
    // The permission text is centred vertically; any error sits between the explanation and the
    // button.
    Column(
        modifier = Modifier.fillMaxSize().background(palette.background).padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(stringResource(R.string.app_name), color = palette.accent, fontSize = 14.sp)
        Text(stringResource(R.string.tagline), color = palette.textPrimary, fontSize = 28.sp)
        Text(
            stringResource(R.string.app_name) + " needs the camera to show the viewfinder and take a photo. " +
                "Photos are written to your gallery. They are not uploaded.",
            color = palette.textSecondary,
            fontSize = 15.sp,
            modifier = Modifier.padding(top = 12.dp),
        )
        error?.let { Text(it, color = palette.danger, modifier = Modifier.padding(top = 12.dp)) }
        // The button only calls onRequest, and the permission result reaches this screen through
        // model.permissionGranted.
        Button(onClick = onRequest, modifier = Modifier.padding(top = 20.dp), colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.accentOn)) {
            Text("Allow camera")
        }
    }
}

@Composable
private fun MessageScreen(palette: ShotSetPalette, message: String) {
    Box(modifier = Modifier.fillMaxSize().background(palette.background).padding(24.dp), contentAlignment = Alignment.Center) {
        Text(message, color = palette.textPrimary, fontSize = 16.sp)
    }
}

/**
 * As an expression, this when must cover every Category, so adding an entry without a label here
 * fails to compile.
 */
private fun categoryLabel(category: Category): String = when (category) {
    Category.Portrait -> "Portrait"
    Category.WaterNature -> "Water"
    Category.NightEvents -> "Night"
    Category.Automotive -> "Cars"
    Category.TravelLandscape -> "Travel"
    Category.CloseupAction -> "Close-up"
}
