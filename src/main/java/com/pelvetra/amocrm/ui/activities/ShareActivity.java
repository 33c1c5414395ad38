/*
 * Takes shared text (EXTRA_TEXT with an optional EXTRA_SUBJECT) and saves it as a common note on a
 * contact, company or lead chosen by the user. The target is picked through a dialog that starts a
 * selector screen for a result. onActivityResult loads the chosen record and stores it as the tag
 * of the inBtn view, and that tag is the state read by saving and by the long-press detail action.
 * finishOnStop makes the screen close whenever it leaves the foreground, except while a picker it
 * started is showing. Saving writes the note through DbHelper, opens the target's detail screen
 * and finishes.
 */
package com.pelvetra.amocrm.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.EditText;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.AmoSyncModel;
import com.pelvetra.amocrm.model.helper.DbHelper;

public class ShareActivity extends AmoActivity {
	/**
	 * Request codes: contacts and companies share SELECT_CONTACT because both come back from the
	 * same selector, and they differ only by the "type" extra.
	 */
	private static final int SELECT_CONTACT = 100, SELECT_LEAD = 101;
	
	/**
	 * Reset to true on every stop; set to false only when startActivityForResult is called.
	 */
	boolean finishOnStop = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_savebutton, null);
		actionBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /* Set up your ActionBar */
        getSupportActionBar().setCustomView(actionBarView);
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        final TextView actionBarTitle = (TextView) findViewById(R.id.actionbarTitle);
        actionBarTitle.setText(getString(R.string.title_share));


		findViewById(R.id.actionbarCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.actionbarSaveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveButtonClicked();
			}
		});
        
		final ViewGroup elementButton =(ViewGroup) findViewById(R.id.inBtn);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.noteForTitle));

		// Item indexes are 0 contact, 1 company, 2 lead; the switch below matches on those
		// indexes, whatever the order of its cases.
		builder.setItems(new String[] { getString(R.string.a_contact), getString(R.string.a_company), getString(R.string.a_lead) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 1: {
							Intent intent = new Intent(getBaseContext(), MainActivity.class);
							intent.putExtra("as_selector", true);
							intent.putExtra("type", AmoContact.TYPE_COMPANY);
							startActivityForResult(intent, SELECT_CONTACT);
							break;
						}
						case 0: {
							Intent intent = new Intent(getBaseContext(), MainActivity.class);
							intent.putExtra("as_selector", true);
							intent.putExtra("type", AmoContact.TYPE_CONTACT);
							startActivityForResult(intent, SELECT_CONTACT);
							break;
						}

						case 2: {
							Intent intent = new Intent(getBaseContext(), LeadsListActivity.class);
							intent.putExtra("as_selector", true);
							startActivityForResult(intent, SELECT_LEAD);
							break;
						}
						default:
							// do nothing
							break;
						}
					}
				});

		elementButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				builder.show();
			}
		});

		// A long press opens the selected element's detail; returning true consumes it, so the
		// click dialog does not open as well.
		elementButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				goToElementDetail(v);
				return true;
			}
		});
}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Read on every resume, so a new share delivered through onNewIntent replaces the text. A
		// missing or empty text closes the screen. Example: subject "Report" and text "abc" show
		// "Report abc".
		String link = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
		
		if(link != null && link.length() != 0)
			((TextView) findViewById(R.id.link_text)).setText((subject != null && subject.length() > 0 ? subject + " " : "") + link);
		else
			finish();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		// Set after launching, so the onStop caused by the picker coming forward does not finish
		// this screen.
		finishOnStop = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(finishOnStop)
			finish();
		
		finishOnStop = true;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final ViewGroup elementButton =(ViewGroup) findViewById(R.id.inBtn);
        final TextView elementText = (TextView) elementButton.findViewById(R.id.in);

		// A cancelled result skips the switch but still clears the field error at the end. An id
		// of 0 also only clears the error, an id with no record returns without clearing it, and
		// an unknown request code returns.
		if(resultCode == Activity.RESULT_OK)
		switch (requestCode) {
			case SELECT_CONTACT: {
				Integer _contact_id = data.getIntExtra("_id", 0);
				if (_contact_id > 0) {
					AmoContact contact = DbHelper.getInstance().getContact().get(_contact_id);
					if (contact != null) {
						elementButton.setTag(contact);
						// Shows "name, company" when the contact's company name is non-empty,
						// otherwise just the name.
						elementText.setText(contact.getName() + (contact.getCompany().getName().length() > 0 ? ", " + contact.getCompany().getName() : ""));
					} else return;
				}

				break;
			}

			case SELECT_LEAD: {
				Integer _lead_id = data.getIntExtra("_id", 0);
				if (_lead_id > 0) {
					AmoLead lead = DbHelper.getInstance().getLead().get(_lead_id);
					if (lead != null) {
                        elementButton.setTag(lead);
                        elementText.setText(lead.name);						
					} else {
						return;
					}
				}
				break;
			}

			default:
				return;
			}

		elementText.setError(null);
	}
	
	@Override
	public void onServiceEvent(int value) {
	}
	
	public void goToElementDetail(View v) {
		ViewGroup elementButton = (ViewGroup) findViewById(R.id.inBtn);
		// The tag's type picks the detail screen; a null tag fails both instanceof checks and
		// nothing starts.
		AmoSyncModel model = (AmoSyncModel) elementButton.getTag();
		Intent i;
		if (model instanceof AmoContact) {
			i = new Intent(this, ContactDetail2Activity.class);
		} else if (model instanceof AmoLead) {
			i = new Intent(this, LeadDetailActivity.class);
		} else {
			return;
		}
		i.putExtra("_id", model._id);
		startActivity(i);
	}

    private void onSaveButtonClicked() {
        ViewGroup elementButton =(ViewGroup) findViewById(R.id.inBtn);
        
        // Nothing picked yet: the error is shown on the target field and no note is created.
        if (elementButton.getTag() == null) {
            ((TextView) elementButton.findViewById(R.id.in)).setError(getString(R.string.error_field_required));
        } else {
            AmoNote note = new AmoNote(this);
            note.note_type = AmoNote.TYPE_COMMON;
            note.editable = "Y";
    
            AmoSyncModel model = (AmoSyncModel) elementButton.getTag();
            note._element_id = model._id;
            if (model instanceof AmoContact) {
    			// A contact's own type is used, so a picked company gets the company element type.
    			note.element_type = ((AmoContact)model).type;
    		} else if (model instanceof AmoLead) {
    			note.element_type = AmoLead.TYPE_LEAD;
    		} else {
                Toast.makeText(this, R.string.unknown_error_occured, Toast.LENGTH_SHORT).show();
                return;
            }
    
            String comment = ((EditText) findViewById(R.id.comment)).getText().toString();
            // The note text is the shown link text, plus a newline and the comment when one was
            // typed. Example: "Report abc" and "call back" give "Report abc\ncall back".
            note.text = ((TextView) findViewById(R.id.link_text)).getText() + (comment.length() > 0 ? "\n" + comment : "");
            
            DbHelper.getInstance().getNote().save(note);
            // Opens the target's detail screen for the saved note before this screen closes.
            goToElementDetail(null);
            finish();
        }
    }

}
