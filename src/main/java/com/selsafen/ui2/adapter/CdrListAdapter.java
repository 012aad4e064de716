/*
 * Fills rows of a call-detail list. Each row shows a record's number, display name, call length as
 * HH:MM:SS and a contact photo. getView inflates a new row per position, formats durationSeconds,
 * and calls loadContactPhoto. That method looks the number up in contacts and falls back to the
 * bundled unknown drawable.
 */
package com.selsafen.ui2.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jiotell.dialer.app.R;
import com.selsafen.ui2.model.CdrRecord;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class CdrListAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * The same list passed to the ArrayAdapter base, indexed by row position in getView.
	 */
	ArrayList<CdrRecord> cdrRecords;

	public CdrListAdapter(Context context, ArrayList records) {
		super(context, R.layout.activity_cdrlist, records);
		this.context = context;

		this.cdrRecords = records;

	}
	
	private Bitmap loadContactPhoto(String number) {
	     ContentResolver  contentResolver = getContext().getApplicationContext().getContentResolver();		 
		 	// The number is URI-encoded so it stays one path segment; only the photo URI column is
		 	// read.
		 	Cursor lookupCur=contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[]{ContactsContract.Data.PHOTO_URI}, null, null, null);
		    try {
		    if (lookupCur.moveToFirst())
		    {
		    	String uriString=lookupCur.getString(lookupCur.getColumnIndex(ContactsContract.Data.PHOTO_URI));
		    	if((uriString != null) && (!uriString.equals("")))
		    	{

		    		try {
						return MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(uriString));
					} catch (FileNotFoundException e) {
						// Photo not readable: fall back to the default icon.
					} catch (IOException e) {
					}catch (Exception e) {
					}			
		    	}
		    }
		    } finally {
		    	// Closes the cursor on every path, including the early return of a photo.
		    	lookupCur.close();
		    }
		    // Used when no contact matches, its photo URI is null or "", or the photo cannot be
		    // read.
		    return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.unknown);
	 	 
	    
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_cdrlist, parent,
				false);
		SpannableString s;
		TextView name_text = (TextView) rowView.findViewById(R.id.name);	
		TextView number_text = (TextView) rowView.findViewById(R.id.number);
		ImageView logo=(ImageView)rowView.findViewById(R.id.contact_logo);
	
		TextView callsec_text = (TextView) rowView.findViewById(R.id.call_sec);
	
		CdrRecord cdr = cdrRecords.get(position);
	
		number_text.setText(cdr.number);
		name_text.setText(cdr.displayName);			
		
		
		// durationSeconds must be a decimal integer string; anything else throws
		// NumberFormatException, which getView does not catch.
		int seconds=Integer.parseInt(cdr.durationSeconds);
		
		// Example: 3725 s gives sec 5, min 62 % 60 = 2 and hour 62 / 60 = 1, so the text is
		// "01:02:05". Hours do not wrap, so 90000 s gives "25:00:00".
		int sec = seconds % 60;
		int min = seconds / 60;
		min = min % 60;
		int hour = seconds / 60;
		hour = hour / 60;
		// %02d pads to at least two digits; 100 hours or more prints three or more digits.
		String text = String.format("%02d", hour) + ":"
				+ String.format("%02d", min) + ":"
				+ String.format("%02d", sec);
		s = new SpannableString(text);
		s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new RelativeSizeSpan(0.7f), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		callsec_text.setText(s);
		
		
			s = new SpannableString(cdr.label);
		s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new RelativeSizeSpan(0.7f), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		
		 // Runs a contacts lookup for each row as it is built.
		 logo.setImageBitmap(loadContactPhoto(cdr.number));

		return rowView;
	}

}
