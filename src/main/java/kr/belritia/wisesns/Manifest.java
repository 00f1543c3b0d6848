/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package kr.belritia.wisesns;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="kr.belritia.wisesns.permission.C2D_MESSAGE";
  }
}
