package obdato.co.mirrorcoach;

/** Build constants; this is the free edition. */
public final class BuildConfig {
    public static final String FLAVOR = "free";
}
