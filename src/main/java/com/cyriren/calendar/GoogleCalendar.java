/*
 * Gets an OAuth token for the first Google account on the device and hands a CalendarService built
 * from it to the caller's Handler. The constructor asks GAuthHelper for the token, which calls
 * AccountManager asynchronously and reports back through OAuthCallbackListener. The handler
 * receives a message with what 0 and either the service or null as obj; if the device has no
 * Google account, no message is sent.
 */
package com.cyriren.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import com.google.gdata.client.calendar.CalendarService;

import java.io.IOException;

public class GoogleCalendar {
	private static final String ACC_TYPE = "com.google";

	AccountManager accountManager;
	Account account;
	CalendarService calendarService = null;
	GAuthHelper authHelper = null;

	GoogleCalendar(final Context context, final Handler handler)
	{
		accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		if (accountManager.getAccountsByType(ACC_TYPE).length!=0)
		{
			// Lifts the StrictMode thread policy so the Calendar service's network calls are
			// allowed on the calling thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			account = accountManager.getAccountsByType(ACC_TYPE)[0];
			authHelper = new GAuthHelper(context);
			authHelper.getAuthToken(account, new OAuthCallbackListener() {
				@Override
				public void callback(String token) {
					if (token != null) {
						calendarService = new CalendarService("Calendar");
						// The token is removed from the AccountManager cache so the next request
						// fetches a new one; the string itself is still given to the service.
						accountManager.invalidateAuthToken(ACC_TYPE, token);
						calendarService.setAuthSubToken(token);
						handler.sendMessage(handler.obtainMessage(0,0,0,calendarService));
					}
					else
					{
						handler.sendMessage(handler.obtainMessage(0,0,0,null));
					}
				}
			});
		}
	}

	public interface OAuthCallbackListener {
		void callback(String token);
	}

	/**
	 * Wraps AccountManager.getAuthToken with the calendar feed scope; the result arrives as a
	 * plain token string, or null when the request is canceled or fails.
	 */
	public class GAuthHelper {
		private static final String SCOPE = "oauth2:https://www.google.com/calendar/feeds/";
		private AccountManager accountManager;

		GAuthHelper(Context context) {
			accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		}

		public void getAuthToken(Account account, final OAuthCallbackListener authCallbackListener) {
			// With notifyAuthFailure true the system may show a notification asking the user to
			// grant access; with a null Handler the callback runs on the main thread.
			accountManager.getAuthToken(account, SCOPE, true, new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
						authCallbackListener.callback(token);
					}
					catch (OperationCanceledException e) { authCallbackListener.callback(null); }
					catch (AuthenticatorException e) { authCallbackListener.callback(null); }
					catch (IOException e) { authCallbackListener.callback(null); }
				}
			}, null);
		}
	}
}
