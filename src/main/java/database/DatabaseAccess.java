package database;

import net.garnovan.android.ftpserver.db.AppDatabase;

/**
 * Access to the process's Room database once the application has built it.
 */
public class DatabaseAccess {

    public static class Holder {
        /**
         * volatile, so a database set on one thread is seen by readers on other threads.
         */
        private static volatile AppDatabase database;

        /**
         * Null until the application has set the database.
         */
        public static AppDatabase get() {
            return database;
        }

        public static void set(AppDatabase appDatabase) {
            database = appDatabase;
        }
    }
}
