/*
 * Base for helpers that act on Android system providers for the amoCRM account. The constructor
 * resolves the AccountManager and the AmoAccount, and mAccount stays null until
 * addNewSystemAccount runs.
 */
package com.pelvetra.amocrm.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

abstract class AmoSystemAbstract {

	protected Context mContext;

	protected AmoAccount mAmoAccount;
	protected AccountManager mAccountManager;
	protected Account mAccount = null;

	protected AmoSystemAbstract (Context context) {
		mContext = context;
		mAccountManager = AccountManager.get(mContext);
		mAmoAccount = AmoAccount.getInstance(mContext);
	}

	/**
	 * Reuses the account of this type whose name equals the subdomain, or adds a new one. mAccount
	 * is set to the new Account whatever addAccountExplicitly returns.
	 */
	protected void addNewSystemAccount() {

		Account[] mAccounts = mAccountManager.getAccountsByType("com.pelvetra.amocrm");
		if (mAccounts.length > 0) {
			for (Account acc : mAccounts) {
				if (acc.name.equals(mAmoAccount.subdomain)) {
					mAccount = acc;
					return;
				}
			}
		}
		mAccount = new Account(mAmoAccount.subdomain, "com.pelvetra.amocrm");
		mAccountManager.addAccountExplicitly(mAccount, null, null);
	}
}
