/*
 * Hosts the camera viewfinder and turns each incoming launch intent into a LaunchPlan that decides
 * lock-screen behaviour, account surface visibility, preset preselection, shortcut publishing and
 * whether a still is returned to the caller. All screen state goes through ViewfinderViewModel,
 * which the Compose screen, the camera controller callbacks and the billing bus write into.
 * onCreate must load the catalogue before applying the launch, and must create the controller
 * before the Compose callbacks can run. A capture flows from the screen to the controller, and on
 * completion back through deliverToCaller when the launch contract is ReturnStill.
 */
package com.galvono.shotset

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.galvono.shotset.billing.EntitlementBus
import com.galvono.shotset.billing.ShotSetCheckout
import com.galvono.shotset.camera.CameraCapabilityProbe
import com.galvono.shotset.camera.ShotSetCameraController
import com.galvono.shotset.launch.CaptureContract
import com.galvono.shotset.launch.CaptureReturn
import com.galvono.shotset.launch.CatalogueEntry
import com.galvono.shotset.launch.DynamicShortcutPublisher
import com.galvono.shotset.launch.FavouritePresetStore
import com.galvono.shotset.launch.IncomingLaunch
import com.galvono.shotset.launch.LaunchPlan
import com.galvono.shotset.launch.ProLaunchGate
import com.galvono.shotset.launch.QuickLaunch
import com.galvono.shotset.preset.Brand
import com.galvono.shotset.preset.Tier
import com.galvono.shotset.ui.ViewfinderScreen
import com.galvono.shotset.ui.loadShotSetPalette

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels, so the catalogue and selection survive activity recreation.
     */
    private val model: ViewfinderViewModel by viewModels()
    /**
     * Assigned only in onCreate; onDestroy checks isInitialized in case onCreate threw before
     * reaching the assignment.
     */
    private lateinit var controller: ShotSetCameraController
    /** What this launch asked for. Drives the capture contract and surface policy. */
    private var launchPlan: LaunchPlan = QuickLaunch.plan(IncomingLaunch(action = null))

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            model.permissionGranted = granted
            if (granted) probe()
            else model.error = "Camera permission is required. ShotSet cannot take a photo without it."
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ShotSetCheckout.register(this)
        // Replaces any earlier listener, so only the latest activity instance receives level
        // updates.
        EntitlementBus.onLevel = { model.entitlement = it }

        // Pro presets stay visibly locked; the cached entitlement is applied
        // before the catalogue is shown.
        model.lockProPresets = true
        // Gives the screen a level before the refresh in onResume can report a newer one.
        model.entitlement = ShotSetCheckout.cachedLevel(this)

        enableEdgeToEdge()
        val palette = loadShotSetPalette(this)

        try {
            // Loads only when empty so a retained model keeps its catalogue; on failure the
            // catalogue stays empty and the message is shown.
            if (model.catalogue.isEmpty()) model.catalogue = PresetAssets.load(this)
        } catch (error: RuntimeException) {
            model.error = error.message
        }

        // Must follow the catalogue load: applyLaunch maps model.catalogue, and with an empty list
        // no preset can be preselected.
        applyLaunch(intent)

        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        model.permissionGranted = granted
        // When permission is not yet granted, probing waits for the launcher result triggered by
        // onRequestPermission.
        if (granted) probe()

        // Meter readings and controller errors are routed straight into the model for the screen
        // to render.
        val camera = ShotSetCameraController(this, this)
        camera.onMeter = { model.onMeter(it) }
        camera.onError = { model.error = it }
        controller = camera

        setContent {
            ViewfinderScreen(
                model = model,
                palette = palette,
                onRequestPermission = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                onBind = { surface, source ->
                    controller.bind(surface, source)
                },
                onCapture = { capture() },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-query the entitlement whenever the activity comes back.
        ShotSetCheckout.refresh(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so callerOutput() later reads this launch's EXTRA_OUTPUT, not
        // the first one.
        setIntent(intent)
        applyLaunch(intent)
    }

    private fun applyLaunch(intent: Intent?) {
        // A null intent yields a plan from all-null fields, the same as the default launchPlan.
        val plan = QuickLaunch.plan(
            IncomingLaunch(
                action = intent?.action,
                presetId = intent?.getStringExtra(QuickLaunch.EXTRA_PRESET_ID),
                source = intent?.getStringExtra(QuickLaunch.EXTRA_SOURCE),
            ),
        )
        launchPlan = plan

        // Account surfaces follow the launch's security and the keyguard state.
        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // The keyguard state is read at the moment of launch, so it is re-evaluated on every new
        // intent.
        val surfaces = QuickLaunch.surfaces(plan.secure, keyguard.isKeyguardLocked)
        model.restrictSurfaces = !surfaces.showAccountSurfaces
        model.returnStill = plan.contract == CaptureContract.ReturnStill

        // Set on every launch, so a later non-secure intent clears the lock-screen flags again.
        setShowWhenLocked(plan.secure)
        setTurnScreenOn(plan.secure)
        // setRecentsScreenshotEnabled exists only from API 33, hence the version check.
        if (plan.secure && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false)

        // Reduced to id, name and pro flag; ProLaunchGate.unlocked decides whether pro entries may
        // be chosen.
        val catalogue = model.catalogue.map {
            CatalogueEntry(
                id = it.id, name = it.name, pro = it.tier == Tier.Pro,
            )
        }
        val selection = QuickLaunch.selectPreset(
            requestedId = plan.requestedPresetId,
            catalogue = catalogue,
            proUnlocked = ProLaunchGate.unlocked,
        )
        // The chosen id is mapped back to the full preset; a null or unknown id leaves the current
        // selection as it is.
        selection.presetId?.let { id -> model.catalogue.firstOrNull { it.id == id } }?.let {
            model.select(it)
        }
        // With note "Secure launch." and reason null this gives "Secure launch."; with both null
        // the join is empty and ifBlank turns it into null.
        model.launchNote = listOfNotNull(plan.note, selection.reason)
            .joinToString(" ")
            .ifBlank { null }

        // Best-effort: shortcut publishing must never take down the launch.
        try {
            // Favourites are re-read on every launch, so the shortcuts follow the latest stored
            // favourites.
            DynamicShortcutPublisher.publish(
                this,
                QuickLaunch.dynamicShortcuts(
                    favouriteIds = FavouritePresetStore.read(this),
                    catalogue = catalogue,
                    proUnlocked = ProLaunchGate.unlocked,
                ),
            )
        } catch (e: RuntimeException) {
        }
    }

    private fun probe() {
        try {
            model.capabilities = CameraCapabilityProbe.probe(this)
        } catch (error: RuntimeException) {
            model.error = error.message ?: "Could not read camera capabilities."
        }
    }

    private fun capture() {
        val preset = model.selected
        val plan = model.resolved
        // Capture needs both the chosen preset and its resolved plan; either being null aborts
        // with a message.
        if (preset == null || plan == null) {
            model.error = "The camera is not ready yet."
            return
        }
        // Set before starting so the screen blocks repeat captures; onDone resets it.
        model.capturing = true
        model.error = null
        controller.capture(
            preset = preset,
            plan = plan,
            onProgress = { model.status = it },
            onDone = { summary, saved ->
                model.capturing = false
                val stack = QuickLaunch.callerResultNote(launchPlan.contract, plan.stackFrames)
                model.status = listOfNotNull(summary, stack).joinToString(" ")
                if (launchPlan.contract == CaptureContract.ReturnStill) {
                    deliverToCaller(saved)
                }
            },
        )
    }

    /**
     * Answers the launching app with the first saved entry that is not a DNG.
     * A failed delivery is reported as failed: a ShotSet file may exist, but
     * the caller received no new photo.
     */
    private fun deliverToCaller(saved: List<Uri>) {
        // For saved [IMG_1.dng, IMG_1.jpg] this picks IMG_1.jpg; a ".DNG" suffix is skipped as
        // well, because the match ignores case.
        val still = saved.firstOrNull { !it.toString().endsWith(".dng", ignoreCase = true) }
        if (still == null) {
            setResult(Activity.RESULT_CANCELED)
            model.error = "The other app did not receive a photo. Nothing new was saved."
            return
        }
        // Chooses between copying bytes into the caller's EXTRA_OUTPUT uri and returning the
        // gallery uri.
        val answer = QuickLaunch.handoff(
            contract = launchPlan.contract,
            callerOutputPresent = callerOutput() != null,
        )

        val output = callerOutput()
        if (answer.copyBytesToCallerUri && output != null) {
            val copied = CaptureReturn.copyToCaller(contentResolver, still, output)
            if (copied) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                setResult(Activity.RESULT_CANCELED)
                // A copy may exist in ShotSet's own album, but the caller received none.
                model.error = "The other app did not receive the photo. " +
                    "A copy is in Pictures/${Brand.albumName}."
            }
            // Returning here keeps a failed copy from falling through to the gallery-uri result.
            return
        }

        // When neither option applies, no result is set and the activity stays open.
        if (answer.returnGalleryUri) {
            setResult(
                Activity.RESULT_OK,
                Intent().setData(still)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            finish()
        }
    }

    private fun callerOutput(): Uri? {
        val current = intent ?: return null
        // The typed getParcelableExtra overload is only available from API 33.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            current.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            current.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
        }
    }

    override fun onDestroy() {
        if (::controller.isInitialized) {
            controller.shutdown()
        }
        super.onDestroy()
    }
}
