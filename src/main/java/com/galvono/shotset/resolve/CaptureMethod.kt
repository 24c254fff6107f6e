package com.galvono.shotset.resolve

// A concrete capture method.
enum class CaptureMethod {
    /**
     * Declaration order defines ordinal; reordering changes any ordinal or compareTo result.
     */
    SingleManual,
    StackedManual,
    Burst,
    Auto,
}
