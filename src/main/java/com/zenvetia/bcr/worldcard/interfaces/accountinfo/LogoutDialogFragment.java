/*
 * Shows a sign-out confirmation dialog whose message names the stored account, and reports a
 * confirmation to a caller-supplied Handler as a Message whose what is ACCOUNT_LOGOUT. setHandler
 * must be called before the positive button is pressed, because its click sends straight to
 * mHandler.
 */
package com.zenvetia.bcr.worldcard.interfaces.accountinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;

public class LogoutDialogFragment extends DialogFragment
{
	private Handler mHandler;
	/**
	 * Sent as Message.what when the user confirms; 0x64 is 100, and the receiving Handler tells
	 * this message apart by that value.
	 */
	public static final int ACCOUNT_LOGOUT = 0x64;

	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String msg;
		// The account named in the message comes from either the public-URL preference or the
		// regular one, depending on getIsPublicURL.
		if (AppPreferenceManager.getInstance().getIsPublicURL(getActivity()))
		{
			msg = String.format(getResources().getString(R.string.Com_LogoutMessage), AppPreferenceManager.getInstance().getUserAccountPublic(getActivity()));
		}
		else
		{
			msg = String.format(getResources().getString(R.string.Com_LogoutMessage), AppPreferenceManager.getInstance().getUserAccount(getActivity()));
		}

		return new AlertDialog.Builder(getActivity())
				   .setMessage(msg)
				   .setCancelable(true)
				   .setPositiveButton(R.string.Sync_Logout, new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int whichButton)
					   {
						   // Only the positive button notifies the handler; cancel and back just
						   // dismiss.
						   Message message = new Message();
						   message.what = ACCOUNT_LOGOUT;
						   mHandler.sendMessage(message);
						   dialog.dismiss();
					   }
				   })
				   .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int whichButton)
					   {
						   dialog.dismiss();
					   }
				   })
				   .setOnKeyListener(new DialogInterface.OnKeyListener()
				   {
					   @Override
					   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					   {
						   // Search and menu are consumed so they do nothing while the dialog
						   // shows, back dismisses it, and every other key falls through to
						   // default handling.
						   switch (keyCode)
						   {
							   case KeyEvent.KEYCODE_SEARCH:
							   case KeyEvent.KEYCODE_MENU:
								   return true;
							   case KeyEvent.KEYCODE_BACK:
								   dialog.dismiss();
								   return true;
							   default:
								   return false;
						   }
					   }
				   }).create();
	}
}
