/*
 * Holds the SDK version as a numeric code and a display name.
 */
package com.kk.download;

/** sdk version information */
public class SdkVersion {
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
}
