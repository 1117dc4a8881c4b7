package obdato.co.mirrorcoach;

/** Build constants; this is the free edition. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "obdato.co.mirrorcoach";
    public static final String FLAVOR = "free";
}
