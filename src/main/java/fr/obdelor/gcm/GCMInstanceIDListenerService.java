package fr.obdelor.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Service instance ID listener to properly handle token refresh.
 *
 * Make sure to add this service to the AndroidManifest.xml file.
 */
public final class GCMInstanceIDListenerService extends InstanceIDListenerService {
  /**
   * Called by Play services when the Instance ID token must be refreshed.
   */
  @Override
  public void onTokenRefresh() {
    // Fetch the updated Instance ID token.
    Intent intent = new Intent(this, GCMRegistrationIntentService.class);
    // Unlike GCMHelper.registerInBackground, no request code extra is attached here.
    startService(intent);
  }
}
