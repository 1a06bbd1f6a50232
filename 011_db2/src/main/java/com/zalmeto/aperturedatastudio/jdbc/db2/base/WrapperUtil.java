package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/** The isWrapperFor and unwrap rules of the driver's JDBC objects: an object wraps only itself. */
public final class WrapperUtil {

  private WrapperUtil() {
  }

  public static boolean isWrapperOf(Class<?> cls, Object target) {
    return cls != null && cls.isInstance(target);
  }

  /** The target as cls, or null when it is not one. */
  public static Object unwrapTo(Class<?> cls, Object target) {
    return isWrapperOf(cls, target) ? target : null;
  }
}
