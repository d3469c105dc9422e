/*
 * Exposes this app's package-scoped permission name as a string constant.
 */
package uk.co.talletor.stokethesentinel;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "uk.co.talletor.stokethesentinel.permission.C2D_MESSAGE";
  }
}
