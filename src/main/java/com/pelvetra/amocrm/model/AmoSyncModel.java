/*
 * Minimal syncable model with only identity and sync bookkeeping columns. deleted and
 * last_modified are read from JSON as well as stored.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;

public class AmoSyncModel extends AmoModel implements AmoModel.Sync {

	public AmoSyncModel (Context context) {
		super(context);
	}

	@Property (dbName = "_id")
	public int _id;

	@Property (dbName = "id", jsonName = "id")
	public long id;

	@Property (dbName = "synced")
	public int synced;

	@Property (dbName = "deleted", jsonName = "deleted")
	public int deleted;

	@Property (dbName = "last_modified", jsonName = "last_modified")
	public int last_modified;

}
