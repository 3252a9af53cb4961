/*
 * Fetches a GCM registration token on the service's worker thread and passes it, with the caller's
 * request code, to each listener still reachable through a static list of weak references.
 * Listeners join and leave that shared list through addRegistrationListener and
 * removeRegistrationListener, which match listeners by equals. Weak references let a listener be
 * garbage collected without unregistering. If getToken throws an IOException, the trace is printed
 * and no listener is called.
 */
package fr.obdelor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class GCMRegistrationIntentService extends IntentService {
  /**
   * Request code extra
   */
  static final String REQUEST_CODE = "fr.obdelor.gcm.GCMRegistrationIntentService.REQUEST_CODE";

  /**
   * Tag for logging
   */
  private static final String TAG = GCMRegistrationIntentService.class.getSimpleName();

  /**
   * Default request code
   */
  private static final int DEFAULT_REQUEST_CODE = -1;

  /**
   * List of objects observing registration state changes
   */
  private static ArrayList<WeakReference<GCMRegistrationListener>> registrationListeners = new ArrayList<>();

  public GCMRegistrationIntentService() {
    // The worker thread is named after this class's simple name.
    super(TAG);
  }

  @Override protected void onHandleIntent(@Nullable Intent intent) {
    int requestCode; // Calling component does not care about the result
    if (intent == null) {
      requestCode = DEFAULT_REQUEST_CODE;
    } else {
      // A missing extra also gives -1, the value the listener contract documents for callers that
      // set no code.
      requestCode = intent.getIntExtra(REQUEST_CODE, DEFAULT_REQUEST_CODE);
    }

    final InstanceID instanceID = InstanceID.getInstance(this);
    try {
      // getToken does blocking I/O, which is why it runs here off the main thread; the sender id
      // comes from a string resource.
      final String token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM", null);
      // Cleared references are skipped here but left in the list; only removal prunes them.
      for (WeakReference<GCMRegistrationListener> registrationListenerRef : registrationListeners) {
        GCMRegistrationListener registrationListener = registrationListenerRef.get();
        if (registrationListener != null) {
          registrationListener.onTokenRefreshed(token, requestCode);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Method to register listeners for changes in GCM registration token
   *
   * @param listener listener to notify
   */
  static void addRegistrationListener(final GCMRegistrationListener listener) {
    boolean shouldAdd = true;

    Iterator<WeakReference<GCMRegistrationListener>> registrationListenerIterator = registrationListeners.iterator();
    while (registrationListenerIterator.hasNext()) {
      GCMRegistrationListener registrationListener = registrationListenerIterator.next().get();
      // Matching by equals means two equal listener objects are registered only once.
      if (registrationListener != null && registrationListener.equals(listener)) {
        shouldAdd = false;
        break;
      }
    }

    if (shouldAdd) {
      registrationListeners.add(new WeakReference<>(listener));
    }
  }

  /**
   * Method to unsubscribe from refresh token updates
   *
   * @param listener listener that should be unsubscribed
   */
  static void removeRegistrationListener(final GCMRegistrationListener listener) {
    // Entries are collected first and removed after the loop, because removing during a for-each
    // would throw ConcurrentModificationException.
    ArrayList<WeakReference<GCMRegistrationListener>> registrationListenersToRemove = new ArrayList<>(registrationListeners.size());

    for (WeakReference<GCMRegistrationListener> registrationListenerRef : registrationListeners) {
      GCMRegistrationListener registrationListener = registrationListenerRef.get();
      if (registrationListener == null) {
        registrationListenersToRemove.add(registrationListenerRef); // Will anyway be removed because it has been GC-ed.
      } else {
        if (registrationListener.equals(listener)) {
          registrationListenersToRemove.add(registrationListenerRef);
        }
      }
    }

    // WeakReference keeps identity equals, so removeAll drops exactly the collected entries.
    registrationListeners.removeAll(registrationListenersToRemove);
  }
}
