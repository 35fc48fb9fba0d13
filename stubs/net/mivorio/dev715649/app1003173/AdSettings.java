package net.mivorio.dev715649.app1003173;

/**
 * Stand-in for the ad service's settings (see AdManager): only the banner size the screens pass.
 */
final class AdSettings {
    private AdSettings() {
    }

    enum AdSize {
        DEFAULT
    }
}
