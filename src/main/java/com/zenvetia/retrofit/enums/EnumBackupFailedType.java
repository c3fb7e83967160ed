/*
 * Eight backup failure type codes held as public static String constants, each value spelled
 * exactly as its identifier. The class has no state, so instances made with its public constructor
 * carry nothing; read the constants through the class name.
 */
package com.zenvetia.retrofit.enums;

public class EnumBackupFailedType {

    public static final String IMAGE_DATA_MIGRATION_JOB_RUNNING = "IMAGE_DATA_MIGRATION_JOB_RUNNING";
    public static final String BACKUP_JOB_ALREAD_RUNNING = "BACKUP_JOB_ALREAD_RUNNING";
    public static final String BACKUP_JOB_SCHEDULE_ALREADY_SET_UP = "BACKUP_JOB_SCHEDULE_ALREADY_SET_UP";
    public static final String INVALID_PATH = "INVALID_PATH";
    public static final String UNSUPPORT_FILE_SYSTEM = "UNSUPPORT_FILE_SYSTEM";
    public static final String SYSTEM_NOT_SUPPORT = "SYSTEM_NOT_SUPPORT";
    public static final String BACKUP_STORAGE_SPACE_NOT_ENOUGH = "BACKUP_STORAGE_SPACE_NOT_ENOUGH";
    public static final String UNKNOW_TYPE = "UNKNOW_TYPE";

    public EnumBackupFailedType() {
    }
}
