package ch.ralnetia.filepush;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
