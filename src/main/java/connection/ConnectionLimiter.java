package connection;

import android.content.Context;

import app.storage.AndroidFileSystemView;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.User;

/**
 * Gives each logged-in user a view limited to that user's access paths.
 */
public class ConnectionLimiter implements FileSystemFactory {

    private final Context context;

    public ConnectionLimiter(Context context) {
        this.context = context;
    }

    @Override
    public FileSystemView createFileSystemView(User user) {
        // A new view is built on each call, so every login gets its own view bound to that user.
        return new AndroidFileSystemView(user, context);
    }
}
