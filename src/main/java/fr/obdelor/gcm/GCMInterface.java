package fr.obdelor.gcm;

/**
 * This interface is used to get the registration id.
 *
 * Simply implement the sendRegistrationIdToBackend method in your activity
 * in order to make GCM working fine.
 */
public interface GCMInterface {
  /**
   * Receives either the stored registration ID or a newly obtained token.
   */
  void sendRegistrationIdToBackend(String registrationId);
}
