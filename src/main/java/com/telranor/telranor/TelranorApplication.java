/*
 * Sets up process-wide libraries when the application starts and keeps static state shared across
 * activities. onCreate stores the application context first, because the Cobalt, session and
 * Facebook singletons are created with it. It then creates notification channels, marks the first
 * launch and gives the upload service an OkHttp-based HTTP stack. The root activity reference is
 * set, read and cleared through static methods, and cleanRoot clears it only if the caller is the
 * current root.
 */
package com.telranor.telranor;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.telranor.telranor.activities.DefaultWithSideMenuActivity;
import com.telranor.telranor.notifications.TelranorGCMListenerService;
import com.telranor.telranor.util.Facebook;
import com.telranor.telranor.util.Session;

import io.branch.referral.Branch;

import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import okhttp3.OkHttpClient;

import org.cobaltians.cobalt.Cobalt;

public class TelranorApplication extends MultiDexApplication {

    private static DefaultWithSideMenuActivity sRoot = null;
    private static Context sContext = null;


    @Override
    public void onCreate() {
        super.onCreate();

        // Branch logging for debugging
        Branch.enableLogging();

        // Branch object initialization
        Branch.getAutoInstance(this);

        TelranorApplication.sContext = getApplicationContext();
        Cobalt.DEBUG = true;
        Cobalt.getInstance(sContext).setResourcePath("common/");
        Session.getInstance(sContext).startBugsnag();

        Facebook.getInstance(sContext);

        TelranorGCMListenerService.createNotificationChannels(this);
        // Reset to true each time the process starts. It stays true until setFirstLaunch is
        // called.
        sFirstLaunch = true;

        // Both upload settings are static and are set here so that they are in place before any
        // upload starts.
        UploadService.NAMESPACE = "com.telranor.telranor";
        UploadService.HTTP_STACK = new OkHttpStack(getOkHttpClient());
    }

    private OkHttpClient getOkHttpClient() {
        // Follows redirects, including HTTP to HTTPS, retries failed connections and disables
        // caching. The connect, write and read timeouts are each 90 seconds.
        return new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .connectTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .cache(null)
                .build();
    }

    public static DefaultWithSideMenuActivity getRoot() {
        return sRoot;
    }

    public static void setRoot(DefaultWithSideMenuActivity activity){
        sRoot = activity;
    }


    public static void cleanRoot(DefaultWithSideMenuActivity activity){
        //could be null if app destroyed by phone
        if (sRoot != null && sRoot.equals(activity)) {
            sRoot = null;
        }
    }

    private static boolean sFirstLaunch;

    public static void setFirstLaunch() {
        sFirstLaunch = false;
    }

    public static boolean getFirstLaunch() {
        return sFirstLaunch;
    }
}
