package com.galvono.shotset.launch

/**
 * Decides how the camera opens for each kind of launch, as a typed
 * LaunchPlan, and builds the preset fallback, widget slots and shortcuts.
 *   - Still-capture Intents open still, never video.
 *   - A secure still-capture launch is secure-locked, but the photo still saves.
 *   - A caller that gave an output gets the file back; one that didn't
 *     gets the gallery Uri back.
 *   - Tile / widget / shortcut presets fall back safely when the preset is
 *     missing from this phone or is a Pro preset on a free phone.
 */
object QuickLaunch {

    /** The still-camera actions ShotSet answers as the system camera; the
     *  video actions are deliberately NOT in this set. */
    val registeredSystemActions: Set<String> = setOf(
        STILL_IMAGE_CAMERA, STILL_IMAGE_CAMERA_SECURE,
        IMAGE_CAPTURE, IMAGE_CAPTURE_SECURE,
    )

    /**
     * The plan for an incoming launch. Every launch opens the still camera;
     * the action decides the source, the capture contract and whether it is
     * secure-locked. A blank preset id counts as none.
     */
    fun plan(incoming: IncomingLaunch): LaunchPlan {
        // A preset id of only spaces becomes null, the same as none.
        val preset = incoming.presetId?.takeIf { it.isNotBlank() }
        return when (incoming.action) {
            STILL_IMAGE_CAMERA -> openStill(LaunchSource.StillImageCamera, preset, secure = false, registered = true)
            STILL_IMAGE_CAMERA_SECURE -> openStill(LaunchSource.SecureStillImageCamera, preset, secure = true, registered = true)
            IMAGE_CAPTURE -> openStill(LaunchSource.ImageCapture, preset, secure = false, registered = true, contract = CaptureContract.ReturnStill)
            IMAGE_CAPTURE_SECURE -> openStill(LaunchSource.SecureImageCapture, preset, secure = true, registered = true, contract = CaptureContract.ReturnStill)
            ACTION_OPEN_CAMERA -> openStill(LaunchSource.QuickSettings, preset, secure = false, registered = true)
            // The SOURCE extra picks the source. A missing or empty one counts as a static
            // shortcut.
            ACTION_OPEN_PRESET -> openStill(shortcutSource(incoming.source), preset, secure = false, registered = true)
            // Video actions still open the still camera. They are never registered as the system
            // camera, and the contract says video is not offered.
            VIDEO_CAPTURE -> LaunchPlan(
                LaunchSource.VideoCapture, preset, CaptureContract.VideoNotOffered,
                secure = false, registeredWithSystem = false, cameraLaunches = true,
                note = VIDEO_NOTE,
            )
            VIDEO_CAMERA -> LaunchPlan(
                LaunchSource.VideoCamera, preset, CaptureContract.VideoNotOffered,
                secure = false, registeredWithSystem = false, cameraLaunches = true,
                note = VIDEO_NOTE,
            )
            // ACTION_MAIN (or no action at all) is the home-screen / app-drawer tap.
            MAIN, null -> openStill(LaunchSource.Launcher, preset, secure = false, registered = true)
            else -> LaunchPlan(
                LaunchSource.Unknown, preset, CaptureContract.OpenStill,
                secure = false, registeredWithSystem = false, cameraLaunches = true,
                note = "Unrecognised launch. The camera still opens.",
            )
        }
    }

    // ── secure-camera policy ────────────────────────────────────────────────

    /**
     * What the camera may reveal given HOW it was launched. On a secure /
     * locked-keyguard launch the camera still opens, but the gallery and
     * account surfaces are hidden. For unlocked launches everything is available.
     */
    fun surfaces(secureLaunch: Boolean, keyguardLocked: Boolean): SurfacePolicy {
        // Either flag alone locks the surfaces, so a secure launch hides the gallery even when the
        // keyguard reports unlocked.
        val locked = secureLaunch || keyguardLocked
        return SurfacePolicy(
            showGallery = !locked,
            showAccountSurfaces = !locked,
            cameraLaunches = true,
        )
    }

    // ── preset resolution + safe fallback ───────────────────────────────────

    /**
     * Resolve a requested default preset against the phone's catalogue and the
     * user's ShotSet Pro availability, falling back safely instead of failing.
     */
    fun selectPreset(
        requestedId: String?,
        catalogue: List<CatalogueEntry>,
        proUnlocked: Boolean,
    ): PresetSelection {
        if (requestedId.isNullOrBlank()) {
            // No preference: open the camera on its active choice. Not a
            // fallback — there was nothing to fall back from.
            return PresetSelection(null, locked = false, substituted = false, reason = null)
        }
        // associateBy keeps the last entry when ids repeat.
        val byId = catalogue.associateBy { it.id }
        val requested = byId[requestedId]
        // Portrait is a fallback only if the catalogue has it and it is not Pro. A Pro portrait is
        // never used here, even when Pro is unlocked.
        val portrait = byId[PORTRAIT_ID]?.takeUnless { it.pro }

        // A missing preset is reached via fallback but keeps locked false. locked is true only
        // on the Pro-locked path below.
        if (requested == null) {
            return PresetSelection(
                portrait?.id,
                locked = false,
                substituted = true,
                reason = if (portrait != null)
                    "That preset is not on this phone. Opened ${portrait.name}."
                else
                    "That preset is not on this phone. The camera still opens.",
            )
        }
        if (requested.pro && !proUnlocked) {
            return PresetSelection(
                portrait?.id,
                locked = true,
                substituted = true,
                reason = if (portrait != null)
                    "${requested.name} is part of ShotSet Pro. The camera opened on ${portrait.name}."
                else
                    "${requested.name} is part of ShotSet Pro. The camera still opens.",
            )
        }
        return PresetSelection(requested.id, locked = false, substituted = false, reason = null)
    }

    // ── widget + shortcut construction ──────────────────────────────────────

    /** The widget's slots: user favourites first, topped up with the
     *  static shortcuts. At most 4; a Pro slot locks rather than
     *  vanishes on a free phone. */
    fun widgetSlots(favouriteIds: List<String>, catalogue: List<CatalogueEntry>, proUnlocked: Boolean): List<WidgetSlot> {
        // With no catalogue, the slots keep the static shortLabel rather than a catalogue name, so
        // there are at most 2. Night Road is taken to be Pro here, so it is the only slot that can
        // lock.
        if (catalogue.isEmpty()) {
            // With no catalogue, fall back to the static shortcuts.
            return staticShortcuts.mapIndexed { i, s ->
                WidgetSlot(i, s.presetId, s.shortLabel, locked = s.presetId == NIGHT_ROAD_ID && !proUnlocked)
            }
        }
        val byId = catalogue.associateBy { it.id }
        val chosen = LinkedHashSet<String>() // ordered, de-duplicated
        for (id in favouriteIds) {
            // The size check comes before each add, so the set never grows past WIDGET_SLOTS, and
            // a repeated favourite takes no slot. For example, favourites [a, b, a] plus both
            // static presets give a, b, night-road, portrait.
            if (chosen.size >= WIDGET_SLOTS) break
            if (byId.containsKey(id)) chosen.add(id)
        }
        for (s in staticShortcuts) {
            if (chosen.size >= WIDGET_SLOTS) break
            if (byId.containsKey(s.presetId)) chosen.add(s.presetId)
        }
        // getValue cannot throw, because every id in chosen passed containsKey above.
        return chosen.mapIndexed { i, id ->
            val entry = byId.getValue(id)
            // A Pro preset stays, marked locked on a free phone.
            WidgetSlot(i, entry.id, entry.name, locked = entry.pro && !proUnlocked)
        }
    }

    /** Dynamic shortcuts for favourite presets: skips unknown ids, ids already
     *  covered by a static shortcut, and Pro presets on a free phone. */
    fun dynamicShortcuts(favouriteIds: List<String>, catalogue: List<CatalogueEntry>, proUnlocked: Boolean): List<ShortcutDefinition> {
        val byId = catalogue.associateBy { it.id }
        val staticIds = staticShortcuts.map { it.presetId }.toSet()
        val result = ArrayList<ShortcutDefinition>()
        for (id in favouriteIds) {
            if (result.size >= DYNAMIC_SHORTCUT_CAP) break
            val entry = byId[id] ?: continue
            // Skipped ids do not count toward the cap. Only added shortcuts do.
            if (id in staticIds || (entry.pro && !proUnlocked)) continue
            // The "fav-" prefix keeps these shortcut ids apart from the static "night-road" and
            // "portrait".
            result.add(ShortcutDefinition("fav-$id", entry.id, entry.name))
        }
        return result
    }

    // ── gallery / Photos export ─────────────────────────────────────────────

    /**
     * Where a captured photo lands: the album [albumName], under Pictures/
     * in the gallery and as the same title in Photos.
     */
    fun galleryRelativeDirectory(albumName: String): String = "Pictures/$albumName"
    fun photosAlbumTitle(albumName: String): String = albumName

    /** What happens to the still for a given contract + whether the caller
     *  supplied an output. */
    fun handoff(contract: CaptureContract, callerOutputPresent: Boolean): CaptureHandoff = when (contract) {
        CaptureContract.OpenStill -> CaptureHandoff(writeSystemGallery = true, copyBytesToCallerUri = false, returnGalleryUri = false)
        // With a caller output, the bytes are copied to it and the camera closes. Without one, the
        // gallery Uri is returned and the camera closes.
        CaptureContract.ReturnStill -> CaptureHandoff(
            writeSystemGallery = true,
            copyBytesToCallerUri = callerOutputPresent,
            returnGalleryUri = !callerOutputPresent,
        )
        CaptureContract.VideoNotOffered -> CaptureHandoff(writeSystemGallery = true, copyBytesToCallerUri = false, returnGalleryUri = false)
    }

    /**
     * Caller copy, or null when there is nothing to explain.
     *
     * In return mode with more than one frame, the first frame goes to the
     * calling app and every frame still goes to the gallery.
     */
    fun callerResultNote(contract: CaptureContract, frameCount: Int): String? = when (contract) {
        CaptureContract.OpenStill -> null
        CaptureContract.VideoNotOffered -> null
        // A single frame, or none, needs no note.
        CaptureContract.ReturnStill ->
            if (frameCount > 1) "The other app receives the first JPEG. Every frame is still saved to the gallery." else null
    }

    // ── favourites round-trip (comma-separated) ─────────────────────────────

    fun encodeFavouriteIds(ids: List<String>): String =
        ids.map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(",")

    /**
     * A null or empty stored value gives an empty list. For example, " a, ,b " gives [a, b].
     */
    fun decodeFavouriteIds(stored: String?): List<String> =
        stored.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    // ── internals ───────────────────────────────────────────────────────────

    private fun shortcutSource(source: String?): LaunchSource = when (source) {
        SOURCE_DYNAMIC_SHORTCUT -> LaunchSource.DynamicShortcut
        SOURCE_QUICK_SETTINGS -> LaunchSource.QuickSettings
        SOURCE_WIDGET -> LaunchSource.Widget
        SOURCE_STATIC_SHORTCUT, null, "" -> LaunchSource.StaticShortcut
        else -> LaunchSource.Unknown
    }

    /**
     * Only secure launches get a note, and it is always SECURE_NOTE.
     */
    private fun openStill(
        source: LaunchSource,
        presetId: String?,
        secure: Boolean,
        registered: Boolean,
        contract: CaptureContract = CaptureContract.OpenStill,
    ): LaunchPlan = LaunchPlan(
        source = source,
        requestedPresetId = presetId,
        contract = contract,
        secure = secure,
        registeredWithSystem = registered,
        cameraLaunches = true,
        note = if (secure) SECURE_NOTE else null,
    )

    // ── constants ───────────────────────────────────────────────────────────

    const val MAIN = "android.intent.action.MAIN"
    const val STILL_IMAGE_CAMERA = "android.media.action.STILL_IMAGE_CAMERA"
    const val STILL_IMAGE_CAMERA_SECURE = "android.media.action.STILL_IMAGE_CAMERA_SECURE"
    const val IMAGE_CAPTURE = "android.media.action.IMAGE_CAPTURE"
    const val IMAGE_CAPTURE_SECURE = "android.media.action.IMAGE_CAPTURE_SECURE"
    const val VIDEO_CAPTURE = "android.media.action.VIDEO_CAPTURE"
    const val VIDEO_CAMERA = "android.media.action.VIDEO_CAMERA"

    const val ACTION_OPEN_CAMERA = "com.galvono.shotset.OPEN_CAMERA"
    const val ACTION_OPEN_PRESET = "com.galvono.shotset.OPEN_PRESET"

    const val EXTRA_PRESET_ID = "com.galvono.shotset.extra.PRESET_ID"
    const val EXTRA_SOURCE = "com.galvono.shotset.extra.SOURCE"
    const val SOURCE_STATIC_SHORTCUT = "static_shortcut"
    const val SOURCE_DYNAMIC_SHORTCUT = "dynamic_shortcut"
    const val SOURCE_QUICK_SETTINGS = "quick_settings"
    const val SOURCE_WIDGET = "widget"

    /** Caps on dynamic shortcuts and widget slots. */
    const val DYNAMIC_SHORTCUT_CAP = 4
    const val WIDGET_SLOTS = 4

    const val PORTRAIT_ID = "classic-portrait"
    const val NIGHT_ROAD_ID = "night-road-light-trails"
    const val FALLBACK_PRESET_ID = PORTRAIT_ID

    /**
     * The static shortcuts — their shortLabel is the user-facing name.
     *   - "Night Road" — Night Road light trails.
     *   - "Portrait" — Classic Portrait.
     */
    val staticShortcuts: List<ShortcutDefinition> = listOf(
        ShortcutDefinition("night-road", NIGHT_ROAD_ID, "Night Road"),
        ShortcutDefinition("portrait", PORTRAIT_ID, "Portrait"),
    )

    private const val SECURE_NOTE =
        "Opened on the lock screen. Saved photos and account screens stay hidden. The new photo still goes to the gallery."

    private const val VIDEO_NOTE =
        "ShotSet takes still photos. It does not register as the system video camera."

}
