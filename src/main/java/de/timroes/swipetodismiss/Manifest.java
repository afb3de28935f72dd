package de.timroes.swipetodismiss;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name under the ch.ralnetia.filepush package for C2D messages.
         */
        public static final String C2D_MESSAGE="ch.ralnetia.filepush.permission.C2D_MESSAGE";
    }
}
