/*
 * Host stand-in (not the app's code): the Application that Robolectric starts, standing for the
 * device, which serves AndroidKeyStore; it registers KeyStoreStub once per process.
 */
package host;

import android.app.Application;

import java.security.Security;

public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStub());
    }
}
