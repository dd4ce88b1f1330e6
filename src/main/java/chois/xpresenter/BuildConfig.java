package chois.xpresenter;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
