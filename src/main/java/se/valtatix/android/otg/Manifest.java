/*
 * Holds permission names as string constants so other code can refer to each one by field rather
 * than repeating the literal.
 */
package se.valtatix.android.otg;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="se.phonera.androidmobile.c2dm.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="se.phonera.androidmobile.activity.nextgen.MAPS_RECEIVE";
    public static final String PERMISSION_SYNC_PROGRESS="se.phonera.androidmobile.PERMISSION_SYNC_PROGRESS";
  }
}
