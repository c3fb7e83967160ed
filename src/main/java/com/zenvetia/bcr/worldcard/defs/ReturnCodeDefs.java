/*
 * Groups numeric result codes into LOGIN and TOKEN sets. Several numbers match standard HTTP
 * statuses, such as 401, 404, 422 and 500, while the 46x to 48x codes are not standard HTTP
 * statuses.
 */
package com.zenvetia.bcr.worldcard.defs;

public class ReturnCodeDefs {
   /**
    * LOGIN and TOKEN are inner, non-static classes, but their int constants are compile-time
    * constants, read as ReturnCodeDefs.LOGIN.UNAUTHORIZED without an instance.
    */
   public class LOGIN {
      public static final int UNAUTHORIZED = 401;
      public static final int RESOURCE_NOT_FOUND = 404;
      public static final int LIMIT_REACHED = 424;
      public static final int LICENSE_NEED_TO_REACTIVE = 429;
      public static final int ACCOUNT_LOCK = 485;
      public static final int INTERNAL_SERVER_ERROR = 500;
      public static final int BAD_REQUEST = 422;

      public static final int UNBINDING_DEVICE = 482;
      public static final int SERVER_MAINTAIN_BACKUP = 499;
      public static final int SERVER_MAINTAIN_RESTORE = 498;
      public static final int NOT_ENOUGH_PHYSICAL_MEMORY = 427;

      // AD contact
      public static final int AD_LOGIN_AUTHENTICATION_FAILED = 470;
      /**
       * These names are similar but the numbers differ: AD_SERVER_FAILE_CONNECTION is 471 and
       * AD_SERVER_CONNECTION_FAILED is 477.
       */
      public static final int AD_SERVER_FAILE_CONNECTION = 471;
      public static final int AD_DIRECTORY_PASSWORD_INVALID = 472;
      public static final int AD_DIRECTORY_USERNAME_INVALID = 473;
      public static final int AD_DIRECTORY_PASSWORD_EXPIRED = 474;
      public static final int AD_DIRECTORY_USE_ACCOUNT_EXPIRED = 475;
      public static final int AD_FIRST_LOGIN_NEED_CHANGE_PASSWORD = 476;
      public static final int AD_SERVER_CONNECTION_FAILED = 477;
      public static final int AD_SERVER_IS_BUSY = 478;
      public static final int AD_SERVER_CAN_NOT_HANDLE_CLIENT_REQUIREMENTS = 479;
      public static final int UNBINDING_IP_ADDRESS = 469;
      public static final int ACCOUNT_LOCK_BY_LOGIN_FAILURE = 488;
      public static final int ACCOUNT_LOCK_BY_UNACTIVE_EXPIRED = 489;
      /**
       * 461 is also TOKEN.INVALID_TOKEN, so a bare 461 means different things depending on which
       * set the caller checks.
       */
      public static final int TIME_DIFFERENCE = 461;

   }
   public class TOKEN {
      public static final int INTERNAL_SERVER_ERROR = 500;
      public static final int UNAUTHORIZED = 401;
      public static final int INVALID_TOKEN = 461;
   }
}
