package com.zenvetia.bcr.worldcard.defs;

/**
 * Holds the sync constants: date formats, timing limits and the integer codes for task state, card
 * state, delete scope and sync method.
 */
public class SyncDefs {
    // Format of server date time.
    public static final String SERVER_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Display form of server times: slashes instead of dashes, and no milliseconds.
     */
    public static final String SERVER_DATE_TIME_DISPLAY_PATTERN = "yyyy/MM/dd HH:mm:ss";

    /**
     * All interval values in this block are in seconds; the retry count is a plain number of
     * attempts.
     */
    public static final int MAX_SYNC_INTERVAL_TIME_SECOND = 300; // The interval time during each synchronization.
    public static final int MAX_RETRY_INTERVAL_TIME_SECOND = 10; // The interval time during each auto retry.
    public static final int MAX_SYNC_RETRY_TIMES = 10; // Maximum times for auto retry synchronizations.

    /**
     * Current status of sync task.
     */
    public static final class SYNC {
        /**
         * Zero and positive values are task states, negative values are errors. Every code must
         * stay unique, because they are compared as plain ints.
         */
        public static final int STEP = 1;
        public static final int FINISH = 2;
        public static final int START = 3;
        public static final int PAUSE = 4;
        public static final int STOP = 5;
        public static final int NONE = 0;

        // Account and network issues.
        public static final int OAUTH_ERR = -1;
        /**
         * Differs from NO_NETWORK_ERR: this one means no connection, while NO_NETWORK_ERR means
         * the connection was lost and retries ran out.
         */
        public static final int NETWORK_ERR = -2; // No network connection

        // Exceptions for sync.
        public static final int NO_NETWORK_ERR = -3; // Network lost and tried with max times of retries.
        public static final int MAX_RETRY_ERR = -4; // Tried with max times of retries.
        public static final int NO_ACCOUNT_ERR = -5; // No account can be used.
        public static final int UNKNOWN_ERR = -6; // Tried once but exception occurred.
        public static final int INHERIT_ERR = -7; // No account can be used when migrating account to cloud member.

        // Server limitation
        // When local/private business card exceeds the maximum count.
        public static final int REACHED_MAX_COUNT_ERR_PRIVATE = -8;

        // When login to complete account, and if client reached limit Storage size.
        public static final int CLIENT_REACHED_LIMIT_STORAGE_SIZE = -9;

        // When login to complete account, but server reached limit Storage size will cause
        // server report error.
        public static final int SERVER_REACHED_LIMIT_STORAGE_SIZE = -10;

        // Server and connection issues.
        public static final int FAILED_TO_CONNECT_SERVER = -11;
        /**
         * The error codes run from -1 to -21 without gaps. A new code must not reuse a value.
         */
        public static final int INTERNAL_SERVER_ERROR = -12;
        public static final int INVALID_DATA = -13;
        public static final int REACHED_MAX_COUNT_ERR_OWNING = -14;
        public static final int REACHED_MAX_COUNT_ERR_DB = -15;
        public static final int BACKGROUND_IS_BUSY_FOR_PURGE = -16;
        public static final int SERVER_BUSY = -17;
        public static final int SERVER_RESTORE = -18;
        public static final int SERVER_BACKUP = -19;
        public static final int SERVER_VERSION_ERR = -20;

        public static final int ACCOUNT_TEMPLATE = -21;
    }

    /**
     * The type of synchronize status for cards.
     */
    public static final class SYNC_STATUS {
        /**
         * NONE (0) means the card has nothing waiting in either direction.
         */
        public static final int NONE = 0;

        /**
         * Sync status: Pending upload, means the contact is modified or created.
         */
        public static final int UPLOAD = 1;

        /**
         * Sync status: Pending Download.
         */
        public static final int DOWNLOAD = 2;
    }

    /**
     * The type of synchronize action.
     */
    public static final class SYNC_ACTION {
        public static final int NONE = 0;

        /**
         * Sync action: Pending update, means the contact is modified beyond thumbnail.
         */
        public static final int UPDATE = 1;

        /**
         * Sync action: Pending insert.
         */
        public static final int INSERT = 2;

        /**
         * Sync action: Pending delete.
         */
        public static final int DELETE = 3;
    }

    /**
     * The organization status of a card on/before server sync.
     */
    public static final class SYNC_SERVER_STATUS {
        public static final int NONE = 0;

        /**
         * Server Status: Uploaded and synced.
         */
        public static final int UPLOADED_SYNCED = 1;

        /**
         * Server Status: Uploaded but still modified.
         */
        public static final int UPLOADED_MODIFIED = 2;
    }

    /**
     * ALL (3) is numerically PHONE (1) | CLOUD (2). ERROR is the only negative value.
     */
    public static final class DELETE_TYPE {
        public static final int ERROR = -1;
        public static final int NONE = 0;
        public static final int PHONE = 1;
        public static final int CLOUD = 2;
        public static final int ALL = 3;
    }
    public static final class SYNC_METHOD {
        public static final int CLOSE = 0;
        public static final int WIFI = 1;
        public static final int BOTH = 2;
    }
}
