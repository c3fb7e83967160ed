/*
 * Thirty-six notification type strings held as public static String constants, each value the same
 * text as its identifier. The class has no state and no methods. Its public constructor builds
 * empty instances, so the constants are read through the class name. Because the values are plain
 * strings and not a Java enum, nothing limits a variable to this set. Editing any value changes
 * the text itself, not only the constant's name.
 */
package com.zenvetia.retrofit.enums;

public class EnumNotifyType {
    public static final String FILESYSTEM_READ_ONLY = "FILESYSTEM_READ_ONLY";
    public static final String LOW_STORAGE_SPACE = "LOW_STORAGE_SPACE";
    public static final String NEW_ACCOUNT_CREATED = "NEW_ACCOUNT_CREATED";
    public static final String CONTACT_SYNC_WITH_CONTACT_SERVER = "CONTACT_SYNC_WITH_CONTACT_SERVER";
    public static final String CONTACT_EXPORTED_TO_CONTACT_SERVER = "CONTACT_EXPORTED_TO_CONTACT_SERVER";
    /**
     * The SYSTEM_ entries here and below cover maintenance, domain change and removal, and changes
     * to or removal of contact server and CRM settings.
     */
    public static final String SYSTEM_MAINTENANCE = "SYSTEM_MAINTENANCE";
    public static final String SYSTEM_DOMAIN_CHANGED = "SYSTEM_DOMAIN_CHANGED";
    public static final String LDAP_SYNC_AUTH_FAIL = "LDAP_SYNC_AUTH_FAIL";
    public static final String CONTACT_SYNC_WITH_CRM = "CONTACT_SYNC_WITH_CRM";
    public static final String CONTACT_EXPORTED = "CONTACT_EXPORTED";
    public static final String CONTACT_EXPORTED_CANCELED = "CONTACT_EXPORTED_CANCELED";
    public static final String SYSTEM_DOMAIN_REMOVED = "SYSTEM_DOMAIN_REMOVED";
    public static final String SYSTEM_CONTACT_SERVER_SETTINGS_CHANGED = "SYSTEM_CONTACT_SERVER_SETTINGS_CHANGED";
    public static final String SYSTEM_CONTACT_SERVER_SETTINGS_REMOVED = "SYSTEM_CONTACT_SERVER_SETTINGS_REMOVED";
    public static final String SYSTEM_CRM_SETTINGS_CHANGED = "SYSTEM_CRM_SETTINGS_CHANGED";
    public static final String SYSTEM_CRM_SETTINGS_REMOVED = "SYSTEM_CRM_SETTINGS_REMOVED";
    /**
     * Subscription checks, backup failure, share rule change, login from an unbound device and CRM
     * token failure sit between the system and search engine entries.
     */
    public static final String SUBSCRIPTION_LOST_CHECK = "SUBSCRIPTION_LOST_CHECK";
    public static final String SUBSCRIPTION_DUPLICATE_SERVICE = "SUBSCRIPTION_DUPLICATE_SERVICE";
    public static final String BACKUP_FAILED = "BACKUP_FAILED";
    public static final String GLOBAL_SHARE_RULE_CHANGE = "GLOBAL_SHARE_RULE_CHANGE";
    public static final String LOGIN_WITH_UNBINDING_DEVICE = "LOGIN_WITH_UNBINDING_DEVICE";
    public static final String GET_CRM_TOKEN_FAILED = "GET_CRM_TOKEN_FAILED";
    public static final String SEARCH_ENGINE_DISK_SPACE_INFO_CHANGED = "SEARCH_ENGINE_DISK_SPACE_INFO_CHANGED";
    public static final String SEARCH_ENGINE_INITIALIZAION_FAILED = "SEARCH_ENGINE_INITIALIZAION_FAILED";
    public static final String CONTACT_CREATED_FROM_SOMEONE = "CONTACT_CREATED_FROM_SOMEONE";
    public static final String LDAP_SYNC_FAIL = "LDAP_SYNC_FAIL";
    public static final String CONTACT_BESHARED = "CONTACT_BESHARED";
    /**
     * The ACCOUNT_ block covers role, boss, subordinate and ability changes, inheritor and
     * resignation settings, and three template or lock entries.
     */
    public static final String ACCOUNT_USER_ROLE_CHANGE = "ACCOUNT_USER_ROLE_CHANGE";
    public static final String ACCOUNT_BOSS_CHANGED = "ACCOUNT_BOSS_CHANGED";
    public static final String ACCOUNT_SUBORDINATE_CHANGED = "ACCOUNT_SUBORDINATE_CHANGED";
    public static final String ACCOUNT_MULTIPLE_ABILITIES_CHANGED = "ACCOUNT_MULTIPLE_ABILITIES_CHANGED";
    public static final String ACCOUNT_SET_INHERITOR = "ACCOUNT_SET_INHERITOR";
    public static final String ACCOUNT_SET_TO_RESIGNED = "ACCOUNT_SET_TO_RESIGNED";
    public static final String ACCOUNT_TEMPLATE_INVALIDATE = "ACCOUNT_TEMPLATE_INVALIDATE";
    public static final String ACCOUNT_LOCKBY_UNACTIVE = "ACCOUNT_LOCKBY_UNACTIVE";
    public static final String ACCOUNT_LOCKBY_LOGIN_FAILURE = "ACCOUNT_LOCKBY_LOGIN_FAILURE";

    public EnumNotifyType() {
    }
}
