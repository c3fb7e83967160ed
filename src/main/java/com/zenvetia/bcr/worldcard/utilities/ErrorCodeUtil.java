/*
 * Turns numeric error codes into user-facing text or into negative client codes. Server codes,
 * mostly RestClient constants, either go straight to text through convertServerCodeToMessage, or
 * become client codes through convertServerCodeToClientCode and then text through
 * queryErrorMessage. The class keeps no state; each call reads string resources from the Context
 * it is given. The two paths do not always agree: some server codes get text directly but map to
 * client codes that queryErrorMessage has no case for.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.RestClient;

/**
 * ErrorCodeUtil only process error code handling in client and in server.
 *
 */

public class ErrorCodeUtil {

    /**
     * Transform server error code to string message.
     * @param context the context is a context from activity
     * @param iServerErrorCode the server error code
     * @return the String description of the error code
     */
    public static String convertServerCodeToMessage(final Context context, final int iServerErrorCode) {
        // Codes listed below with no assignment, such as ERROR_CODE_RESOURCE_NOT_FOUND,
        // ERROR_CODE_CRM_OPERATION_FAILED or ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE, return "".
        // Unlisted codes instead get the generic text with the code appended; 500 gives the failure
        // text, a newline, then "(500)".
        String strMessage = "";

        // Named RestClient constants and bare literals such as 460 and 485 share one switch. Java
        // needs every case label to be a distinct compile-time constant, so a RestClient value
        // equal to one of these literals or to another label here would stop the build.
        switch (iServerErrorCode) {
            // On the client-code path this code becomes -3 instead, and queryErrorMessage has no
            // case for -3, so that path gives "" where this one gives text.
            case RestClient.ERROR_CODE_UNAUTHORIZED:
                strMessage = context.getString(R.string.Tip_ssl_not_yet_valid);
                break;
            case RestClient.ERROR_CODE_NOT_PERMISSION:
                strMessage = context.getString(R.string.Com_Not_Permission);
                break;
            case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                break;
            case RestClient.ERROR_CODE_ACCOUNT_NAME_SAME:
                strMessage = context.getString(R.string.Tip_DuplicatedAccountName);
                break;
            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_PRIVATE:
                strMessage = context.getString(R.string.Tip_SyncMessage_ReachedMaxCount_Private);
                break;
            // These three max-count codes fall through to an empty message, while
            // ERROR_CODE_REACHED_MAX_COUNT_PRIVATE above has its own text.
            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_OWNING:
            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_DB:
            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_CATEGORY:
                break;
            case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                strMessage = context.getString(R.string.Tip_SyncMessage_ServerStorageNotEnough);
                break;
            case RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE:
                break;
            // The literals 460 and 462 are grouped with two named codes, and all four leave the
            // message empty.
            case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
            case RestClient.ERROR_CODE_THREAD_IS_BUSY:
            case 460:
            case 462:
                break;
            case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                strMessage = context.getString(R.string.Tip_sentence_NotAllowed_IP_Or_Device);
                break;
            case RestClient.ERROR_CODE_HAS_CHILD_CATEGORY:
                break;
            // 485 and 486 use the same strings that queryErrorMessage gives for -96 and -95, the
            // client codes convertServerCodeToClientCode assigns to them, so both paths agree for
            // these two.
            case 485:
                strMessage = context.getString(R.string.Tip_subscription_service_lock);
                break;
            case 486:
                strMessage = context.getString(R.string.Tip_AccountTemplate_warning);
                break;
            case RestClient.ERROR_CODE_SEARCH_ENGINE_NOT_RUNNING:
            case RestClient.ERROR_CODE_SEARCH_ENGINE_INDEXING_MISSING:
            case RestClient.ERROR_CODE_SEARCH_ENGINE_UNKNOW_EXCEPTION:
            case RestClient.ERROR_CODE_SEARCH_ENGINE_INSUFFICIENT_DISK_SPACE:
                // These four search-engine codes share the failure text. This matches -21 to -24
                // in queryErrorMessage.
                strMessage = context.getResources().getString(R.string.Com_search_engine_fail);
                break;
            // ERROR_CODE_SERVER_MAINTAIN_RESTORE and ERROR_CODE_SERVER_MAINTAIN_BACKUP show the
            // same text. They map to -25 and -26, which queryErrorMessage also maps to that text.
            case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                strMessage = context.getString(R.string.Com_Server_Restoring_Warning);
                break;
            case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                strMessage = context.getString(R.string.Com_Server_Restoring_Warning);
                break;
            case RestClient.ERROR_CODE_SPECIFIED_GUID_HAS_BEEN_USED:
                break;
            case RestClient.ERROR_CODE_SEARCH_ENGINE_INITIALIZATION:
                strMessage = context.getResources().getString(R.string.Com_search_engine_initialization);
                break;
            case RestClient.ERROR_CODE_CRM_OPERATION_FAILED:
                break;
            default:
                strMessage = context.getString(R.string.Com_Operate_Failed) + "\n" + "(" + iServerErrorCode + ")";
                break;
        }

        // No branch returns null; a code listed above without an assignment yields "", and any
        // other code yields non-empty text.
        return strMessage;
    }




    /**
     * Transform client error code to string message.
     * @param context the context is a context from activity
     * @param iServerErrorCode the client error code
     * @return the String description of the error code
     */
    public static String queryErrorMessage(final Context context, final int iServerErrorCode) {

        // Unlisted codes keep this empty string, including 0, -3 and -28, which
        // convertServerCodeToClientCode can produce.
        String strMessage = "";

        switch (iServerErrorCode) {
            // -202 and -200 have no counterpart in convertServerCodeToClientCode, so they can only
            // come from other callers.
            case -202:
                strMessage = context.getString(R.string.Tip_PleaseSetupSalesforceAccount);
                break;
            case -200:
                strMessage = context.getString(R.string.Tip_Salesforce_service_not_found);
                break;
            case -101:
                strMessage = context.getString(R.string.Com_MyCard_disable);
                break;
            // -100 is the fallback of convertServerCodeToClientCode. It gives the generic failure
            // text without the "(code)" suffix that convertServerCodeToMessage appends in its
            // default branch.
            case -100:
                strMessage = context.getString(R.string.Com_Operate_Failed);
                break;
            // -99 and -94 share the update-client text; -98, -11 and -8 share the illegal-server
            // text; -7 and -2 share the check-network text.
            case -99:
                strMessage = context.getString(R.string.Tip_PleaseUpdateClientVersion);
                break;
            case -98:
                strMessage = context.getString(R.string.Tip_FailToConnectServer_IsIllegalServer);
                break;
            case -97:
                strMessage = context.getString(R.string.Tip_PleaseUpdateServerVersion);
                break;
            // Traced example: server code 485 becomes -96 in convertServerCodeToClientCode, and
            // -96 lands here, the same text convertServerCodeToMessage(485) returns.
            case -96:
                strMessage = context.getString(R.string.Tip_subscription_service_lock);
                break;
            case -95:
                strMessage = context.getString(R.string.Tip_AccountTemplate_warning);
                break;
            case -94:
                strMessage = context.getString(R.string.Tip_PleaseUpdateClientVersion);
                break;
            // -29 and -27 are the client codes for ERROR_CODE_NOT_PERMISSION and
            // ERROR_CODE_UNBINDING_IP_ADDRESS, and they get the same strings the direct server
            // path uses.
            case -29:
                strMessage = context.getString(R.string.Com_Not_Permission);
                break;
            case -27:
                strMessage = context.getString(R.string.Tip_sentence_NotAllowed_IP_Or_Device);
                break;
            case -26:
                strMessage = context.getString(R.string.Com_Server_Restoring_Warning);
                break;
            case -25:
                strMessage = context.getString(R.string.Com_Server_Restoring_Warning);
                break;
            case -24:
            case -23:
            case -22:
            case -21:
                // Codes -21 to -24 share one string through fall-through, so adding a case between
                // them changes which codes reach this line.
                strMessage = context.getResources().getString(R.string.Com_search_engine_fail);
                break;
            case -20:
                strMessage = context.getResources().getString(R.string.Com_search_engine_initialization);
                break;
            case -14:
                strMessage = context.getString(R.string.category_layers_createFailed);
                break;
            case -13:
                strMessage = context.getString(R.string.Tip_SyncMessage_ServerStorageNotEnough);
                break;
            case -11:
                strMessage = context.getString(R.string.Tip_FailToConnectServer_IsIllegalServer);
                break;
            case -9:
                strMessage = context.getString(R.string.Tip_SyncMessage_ReachedMaxCount_Private);
                break;
            case -8:
                strMessage = context.getString(R.string.Tip_FailToConnectServer_IsIllegalServer);
                break;
            case -7:
                strMessage = context.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                break;
            case -2:
                strMessage = context.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                break;
            case -1:
                strMessage = context.getString(R.string.Net_network_error_unavailable);
                break;
            // Any code not listed above, positive or negative, reaches this branch and returns "".
            default:
                break;
        }

        return strMessage;
    }


    /**
     * Transform server error code to client error code.
     *
     * @param iServerErrorCode the server side error code
     * @return the client error code
     */
    public static int convertServerCodeToClientCode(final int iServerErrorCode) {

        // Only ERROR_CODE_IS_SUCCESSFUL becomes 0 (success). Every unlisted code, including other
        // 2xx codes and 431, becomes -100.
        int iResult;
        // Each server code maps to one client code, and several of those client codes are values
        // that queryErrorMessage already handles.
        switch (iServerErrorCode) {
            case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                iResult = 0;
                break;
            // -3 has no case in queryErrorMessage, so converting this code and then asking for its
            // message yields "".
            case RestClient.ERROR_CODE_UNAUTHORIZED:
                iResult = -3;
                break;
            case RestClient.ERROR_CODE_NOT_PERMISSION:
                iResult = -29;
                break;
            case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                iResult = -25;
                break;
            case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                iResult = -26;
                break;
            // -28 likewise has no case in queryErrorMessage, so text looked up from this client
            // code is "".
            case RestClient.ERROR_CODE_UNBINDING_DEVICE:
                iResult = -28;
                break;
            case 485:
                iResult = -96;
                break;
            case 486:
                iResult = -95;
                break;
            case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                iResult = -27;
                break;
            default:
                iResult = -100;
                break;
        }
        // The result is always 0 or one of the negative values above; no server code maps to a
        // positive client code.
        return iResult;
    }

}
