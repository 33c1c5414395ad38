/*
 * Records a link between a lead and a contact, keeping both local ids and server ids along with
 * the sync-state columns. Because it extends AmoModel directly, it declares the public _id and
 * synced fields that isSynced reads by reflection. The constructor taking both objects uses the
 * contact's context, always copies the local ids, and copies server ids only when they are
 * positive, otherwise leaving them at 0.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;

/**
 * Класс для описания связей сделок и контактов
 * 
 */
@AmoModel.Sync.Annotation
public class AmoLink extends AmoModel implements AmoModel.Sync {

    public final String TAG = AmoLink.class.getName();

    @Sync.Property(dbName = "_lead_id")
    public int _lead_id;

    @Sync.Property(dbName = "_contact_id")
    public int _contact_id;

    @Sync.Property(dbName = "deleted")
    public int deleted;
    
    @Sync.Property(dbName = "last_modified", jsonName = "last_modified")
    public int last_modified;

    @Sync.Property(dbName = "synced")
    public int synced;

    @Sync.Property(dbName = "_id")
    public int _id;
    
    @Sync.Property(dbName = "lead_id", jsonName="lead_id")
    public long lead_id;
    
    @Sync.Property(dbName = "contact_id", jsonName="contact_id")
    public long contact_id;
    
    public AmoLink(Context ctx) {
        super(ctx);
    }

    public AmoLink(Context ctx, int localLeadId, int localContactId) {
        super(ctx);
        _lead_id = localLeadId;
        _contact_id = localContactId;
    }

    public AmoLink(AmoContact contact, AmoLead lead) {
        super(contact.getContext());
        _lead_id = lead._id;
        _contact_id = contact._id;
        if (lead.id>0)
        	lead_id = lead.id;
        if (contact.id>0)
        	contact_id = contact.id;
    }
}
