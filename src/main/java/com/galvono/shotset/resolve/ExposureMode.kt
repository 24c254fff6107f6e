package com.galvono.shotset.resolve

// How the exposure context of a capture is supplied to the resolver.
enum class ExposureMode {
    /**
     * With two entries, an exhaustive when needs no else branch.
     */
    Manual,
    Auto,
}
