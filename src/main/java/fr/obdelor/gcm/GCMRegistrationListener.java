package fr.obdelor.gcm;

/**
 * Held only weakly, so registrants must keep their own strong reference.
 */
interface GCMRegistrationListener {
  /**
   * Method called when a GCM token is available after a successful registration
   *
   * @param token new (valid) GCM token
   * @param requestCode request code set when starting registration, -1 otherwise
   */
  void onTokenRefreshed(final String token, final int requestCode);
}
