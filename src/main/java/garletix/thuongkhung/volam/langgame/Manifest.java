/*
 * Holds the fully qualified name of the app's C2D_MESSAGE permission as a string constant.
 */
package garletix.thuongkhung.volam.langgame;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "garletix.thuongkhung.volam.langgame.permission.C2D_MESSAGE";
  }
}
