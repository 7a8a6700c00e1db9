/*
 * Holds the custom permission string for the Baidu location service as a constant.
 */
package cn.alvato.carbox;

public final class Manifest {
  public static final class permission {
    public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
  }
}
