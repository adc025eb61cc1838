package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.security.Security;

import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.service.FtpService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the part of Android that Robolectric leaves out (the host, not the app): it creates
 * FtpService when MainApplication binds it and delivers each started-service intent to its
 * onStartCommand on the main thread, as the system does. Like Android, it offers BKS as the
 * default keystore type. The app itself runs unchanged on top of it.
 */
public class HostApplication extends MainApplication {
    private ServiceController<FtpService> ftpService;
    private int startId;

    @Override
    public void onCreate() {
        Security.addProvider(new BouncyCastleProvider());
        Security.setProperty("keystore.type", "BKS");
        ftpService = Robolectric.buildService(FtpService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, FtpService.class),
                new ComponentName(this, FtpService.class), ftpService.get().onBind(null));
        super.onCreate();
        ftpService.create();
    }

    @Override
    public ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Override
    public ComponentName startService(Intent intent) {
        if (intent.getComponent() == null || !FtpService.class.getName().equals(intent.getComponent().getClassName())) {
            return super.startService(intent);
        }
        new Handler(Looper.getMainLooper()).post(() -> ftpService.withIntent(intent).startCommand(0, ++startId));
        return intent.getComponent();
    }
}
