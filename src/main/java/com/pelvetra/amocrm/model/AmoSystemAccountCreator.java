/*
 * Finds or creates the Android sync account whose name is the amoCRM subdomain. createAccount
 * builds a short-lived instance whose constructor does the whole lookup-or-add sequence, then
 * returns its result.
 */
package com.pelvetra.amocrm.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.Nullable;

public class AmoSystemAccountCreator {

    protected Context mContext;

    protected AmoAccount mAmoAccount;
    protected Account mAccount = null;

    /**
     * Пытается создать синхронизационный аккаунт amoCRM
     * @return null если не удалось создать
     */
    public static Account createAccount(Context context) {
        AmoSystemAccountCreator creator = new AmoSystemAccountCreator(context);
        return creator.mAccount;
    }

    /**
     * Looks the account up first. Only when it is absent and an AmoAccount exists does it add the
     * account and look it up again, so the returned Account is the one the manager holds. If both
     * steps fail, the result is null.
     */
    private AmoSystemAccountCreator(Context context) {
        mContext = context;
        mAmoAccount = AmoAccount.getInstance(mContext);
        mAccount = getAccountFromAccountManager();
        if (mAccount == null && mAmoAccount != null) {
            addNewAmoSystemAccount();
            mAccount = getAccountFromAccountManager();
        }
    }

    @Nullable
    public Account getAccountFromAccountManager() {
        if (mAmoAccount != null) {
            AccountManager accountManager = AccountManager.get(mContext);
            if (accountManager != null) {
                Account[] mAccounts = accountManager.getAccountsByType("com.pelvetra.amocrm");
                if (mAccounts.length > 0) {
                    for (Account acc : mAccounts) {
                        if (acc != null && acc.name.equals(mAmoAccount.subdomain)) {
                            return acc;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears mAccount when addAccountExplicitly returns false. The constructor then relies on the
     * second lookup.
     */
    private void addNewAmoSystemAccount() {
        mAccount = new Account(mAmoAccount.subdomain, "com.pelvetra.amocrm");
        AccountManager mAccountManager = AccountManager.get(mContext);
        if (!mAccountManager.addAccountExplicitly(mAccount, null, null)) {
            mAccount = null;
        }
    }
}
