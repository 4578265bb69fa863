package com.belvofen.masoomeen;

/** Release constants shared across the app. */
final class BuildInfo {
    private BuildInfo() {}

    /**
     * A compile-time constant, inlined into the classes that read it, so changing it needs those
     * classes recompiled.
     */
    static final String VERSION_NAME = "1.8.1";
}
