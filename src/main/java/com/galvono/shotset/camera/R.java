package com.galvono.shotset.camera;

/**
 * Placeholder R class for a module without resources.
 */
public final class R {
    private R() {
    }
}
