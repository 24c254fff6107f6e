package com.galvono.shotset.resolve

// The camera rig of one device: a label and the lenses it offers.
data class DeviceCapabilities(val label: String, val lenses: List<LensCapability>)
