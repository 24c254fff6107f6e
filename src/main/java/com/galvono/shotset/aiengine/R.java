package com.galvono.shotset.aiengine;

/**
 * Placeholder R class for a module without resources.
 */
public final class R {
    private R() {
    }
}
