/*
 * String ids for statistics events, along with the parameter keys whose values go with them; an
 * event constant is passed together with a key constant when reporting through EventReporter.
 */
package com.kk.download;

/** statistics event ids and keys */
public class StatKeys {
  public static final String REQUEST_PACKAGE_EVENT = "kkdown_request_package";
  public static final String REQUEST_PACKAGE_IP1 = "kkdown_request_package_ip1";
  public static final String REQUEST_PACKAGE_IP2 = "kkdown_request_package_ip2";
  public static final String REQUEST_PACKAGE_IP3 = "kkdown_request_package_ip3";
  public static final String REQUEST_PACKAGE_KEY = "request_package_key";
  public static final String REQUEST_PACKAGE_MESSAGE = "request_package_message";

  /**
   * DownloadTask4 uses the zip events to record the final success flag, each 301 or 302 target
   * under DOWNLOAD_LOCATION_URL_KEY, and the last HTTP response code under DOWNLOAD_REQUEST_KEY.
   */
  public static final String DOWNLOAD_PACKAGE_RESULT_EVENT = "kkdown_download_package_result";
  public static final String DOWNLOAD_PACKAGE_KEY = "download_package_key";
  public static final String DOWNLOAD_VOICE_RESULT_EVENT = "kkdown_download_voice_result";
  public static final String DOWNLOAD_VOICE_KEY = "download_voice_key";
  public static final String DOWNLOAD_ZIP_RESULT_EVENT = "kkdown_download_zip_result";
  public static final String DOWNLOAD_ZIP_KEY = "download_zip_key";
  public static final String DOWNLOAD_PACKAGE_30X_EVENT = "kkdown_download_package_30x";
  public static final String DOWNLOAD_VOICE_30X_EVENT = "kkdown_download_voice_30x";
  public static final String DOWNLOAD_ZIP_30X_EVENT = "kkdown_download_zip_30x";
  public static final String DOWNLOAD_PATCH_30X_EVENT = "kkdown_download_patch_30x";
  public static final String DOWNLOAD_LOCATION_URL_KEY = "download_location_url";
  public static final String DOWNLOAD_PACKAGE_REQUEST_EVENT = "kkdown_download_package_request";
  public static final String DOWNLOAD_VOICE_REQUEST_EVENT = "kkdown_download_voice_request";
  public static final String DOWNLOAD_ZIP_REQUEST_EVENT = "kkdown_download_zip_request";
  public static final String DOWNLOAD_PATCH_REQUEST_EVENT = "kkdown_download_patch_request";
  public static final String DOWNLOAD_REQUEST_KEY = "download_request_key";

  public static final String PATCH_RESULT_EVENT = "kkdown_patch_result";
  public static final String PATCH_RESULT_KEY = "patch_result_key";
  /**
   * DownloadTask4 reports each caught exception under this event and key, passing the exception
   * text and a file:line value.
   */
  public static final String ERROR_EVENT = "kkdown_error";
  public static final String ERROR_KEY = "error_key";
}
