package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;

import com.zenvetia.bcr.worldcard.team.R;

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
        // Codes listed below with no assignment, such as 404, 409 or 432, return "". Unlisted
        // codes instead get the generic text with the code appended; 500 gives the failure text, a
        // newline, then "(500)".
        String strMessage = "";

        switch (iServerErrorCode) {
            case 401:
                strMessage = context.getString(R.string.Tip_ssl_not_yet_valid);
                break;
            case 403:
                strMessage = context.getString(R.string.Com_Not_Permission);
                break;
            case 404:
                break;
            case 415:
                strMessage = context.getString(R.string.Tip_DuplicatedAccountName);
                break;
            case 425:
                strMessage = context.getString(R.string.Tip_SyncMessage_ReachedMaxCount_Private);
                break;
            case 426:
            case 427:
            case 428:
                break;
            case 431:
                strMessage = context.getString(R.string.Tip_SyncMessage_ServerStorageNotEnough);
                break;
            case 432:
                break;
            case 423:
            case 443:
            case 460:
            case 462:
                break;
            case 469:
                strMessage = context.getString(R.string.Tip_sentence_NotAllowed_IP_Or_Device);
                break;
            case 480:
                break;
            case 485:
                strMessage = context.getString(R.string.Tip_subscription_service_lock);
                break;
            case 486:
                strMessage = context.getString(R.string.Tip_AccountTemplate_warning);
                break;
            case 492:
            case 493:
            case 494:
            case 495:
                // 492 to 495 share the search-engine failure text. This matches -21 to -24 in
                // queryErrorMessage.
                strMessage = context.getResources().getString(R.string.Com_search_engine_fail);
                break;
            // 498 and 499 show the same text. They map to -25 and -26, which queryErrorMessage
            // also maps to that text.
            case 498:
                strMessage = context.getString(R.string.Com_Server_Restoring_Warning);
                break;
            case 499:
                strMessage = context.getString(R.string.Com_Server_Restoring_Warning);
                break;
            case 490:
                break;
            case 491:
                strMessage = context.getResources().getString(R.string.Com_search_engine_initialization);
                break;
            case 409:
                break;
            default:
                strMessage = context.getString(R.string.Com_Operate_Failed) + "\n" + "(" + iServerErrorCode + ")";
                break;
        }

        return strMessage;
    }




    /**
     * Transform client error code to string message.
     * @param context the context is a context from activity
     * @param iServerErrorCode the client error code
     * @return the String description of the error code
     */
    public static String queryErrorMessage(final Context context, final int iServerErrorCode) {

        // The method expects the negative client codes, such as those
        // convertServerCodeToClientCode returns. Unlisted values, including 0, -3 and -28, return
        // "".
        String strMessage = "";

        switch (iServerErrorCode) {
            // Several distinct codes share one message, for example -7 and -2, or -99 and -94.
            // Edit each case separately.
            case -202:
                strMessage = context.getString(R.string.Tip_PleaseSetupSalesforceAccount);
                break;
            case -200:
                strMessage = context.getString(R.string.Tip_Salesforce_service_not_found);
                break;
            case -101:
                strMessage = context.getString(R.string.Com_MyCard_disable);
                break;
            case -100:
                strMessage = context.getString(R.string.Com_Operate_Failed);
                break;
            case -99:
                strMessage = context.getString(R.string.Tip_PleaseUpdateClientVersion);
                break;
            case -98:
                strMessage = context.getString(R.string.Tip_FailToConnectServer_IsIllegalServer);
                break;
            case -97:
                strMessage = context.getString(R.string.Tip_PleaseUpdateServerVersion);
                break;
            case -96:
                strMessage = context.getString(R.string.Tip_subscription_service_lock);
                break;
            case -95:
                strMessage = context.getString(R.string.Tip_AccountTemplate_warning);
                break;
            case -94:
                strMessage = context.getString(R.string.Tip_PleaseUpdateClientVersion);
                break;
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

        // Only 200 becomes 0 (success). Every unlisted code, including other 2xx codes and 431,
        // becomes -100.
        int iResult;
        switch (iServerErrorCode) {
            case 200:
                iResult = 0;
                break;
            case 401:
                iResult = -3;
                break;
            case 403:
                iResult = -29;
                break;
            case 498:
                iResult = -25;
                break;
            case 499:
                iResult = -26;
                break;
            case 482:
                iResult = -28;
                break;
            case 485:
                iResult = -96;
                break;
            case 486:
                iResult = -95;
                break;
            case 469:
                iResult = -27;
                break;
            default:
                // -100 shows the generic failure text in queryErrorMessage, without the original
                // server code.
                iResult = -100;
                break;
        }
        return iResult;
    }

}
