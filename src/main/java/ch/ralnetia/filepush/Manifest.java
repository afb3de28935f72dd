package ch.ralnetia.filepush;

/**
 * Holds the C2D_MESSAGE permission name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The package name followed by .permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE="ch.ralnetia.filepush.permission.C2D_MESSAGE";
    }
}
