package moc.choppertaro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
