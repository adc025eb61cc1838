package app.threads;

/**
 * Base class for tasks that set the thread name during execution.
 * The previous name is restored after the task completes.
 */
public abstract class NamedRunnable implements Runnable {
    /**
     * Formatted once in the constructor; every run uses the same name.
     */
    protected final String name;

    public NamedRunnable(String format, Object... args) {
        name = okhttp3.internal.Util.format(format, args);
    }

    /**
     * Final so the rename and restore can't be bypassed by subclasses.
     */
    @Override
    public final void run() {
        String oldName = Thread.currentThread().getName();

        Thread.currentThread().setName(name);

        try {
            execute();

        } finally {
            // In finally so the pooled thread gets its name back even if execute throws.
            Thread.currentThread().setName(oldName);
        }
    }

    protected abstract void execute();

}
