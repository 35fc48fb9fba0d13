package net.mivorio.dev715649.app1003173;

/**
 * The app's styleable attribute arrays, under the names the custom views read them by.
 */
final class ResourceIds {
    static final class Styleable {
        /** Element 0 is the tint: a colour or a colour state list. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
