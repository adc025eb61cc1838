package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ftp.store.UserDatabase;

import java.security.Security;

import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.service.FtpService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the part of Android that Robolectric leaves out (the host, not the app): it creates
 * FtpService when MainApplication binds it and delivers each started-service intent to its
 * onStartCommand on the main thread, as the system does. Like Android, it offers BKS as the
 * default keystore type and keeps the app's external folders inside the external storage. The app
 * itself runs unchanged on top of it.
 */
public class HostApplication extends MainApplication {
    private static ServiceController<FtpService> previous;
    private ServiceController<FtpService> ftpService;
    private int startId;

    @Override
    public void onCreate() {
        // The outside world the app reaches: the IP check services and the root shell
        ipecho.IpEcho.start();
        rootshell.RootShell.install();
        Security.addProvider(new BouncyCastleProvider());
        Security.setProperty("keystore.type", "BKS");
        // As on Android, the app's own external folders lie inside the external storage.
        ShadowEnvironment.setExternalStorageDirectory(getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        ftpService = Robolectric.buildService(FtpService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, FtpService.class),
                new ComponentName(this, FtpService.class), ftpService.get().onBind(null));
        // Each app start is a new process on Android: the server and the user database of an earlier one are gone
        if (previous != null) previous.destroy();
        previous = ftpService;
        if (UserDatabase.getInstance() != null) UserDatabase.getInstance().close();
        super.onCreate();
        ftpService.create();
    }

    @Override
    public ComponentName startForegroundService(Intent intent) {
        // Unlike Android, the service is never required to call startForeground afterwards.
        return startService(intent);
    }

    @Override
    public ComponentName startService(Intent intent) {
        if (intent.getComponent() == null || !FtpService.class.getName().equals(intent.getComponent().getClassName())) {
            return super.startService(intent);
        }
        // Flags are always 0 here; Android may pass redelivery or retry flags.
        new Handler(Looper.getMainLooper()).post(() -> ftpService.withIntent(intent).startCommand(0, ++startId));
        return intent.getComponent();
    }
}
