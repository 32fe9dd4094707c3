/*
 * Holds the custom C2D_MESSAGE permission name for this package.
 */
package moc.choppertaro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "moc.choppertaro.permission.C2D_MESSAGE";
    }
}
