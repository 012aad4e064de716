/*
 * Fills rows of a call-log list. Each row shows an entry's name, with a repeat count when the
 * count is not "1", plus its number, time, date and an avatar. getView inflates a new row for each
 * position and styles the time and date as small, dark-gray, opposite-aligned text. It then calls
 * loadAvatar, which looks the number up in contacts for a photo, else draws a letter tile from the
 * name, else uses the launcher icon.
 */
package com.selsafen.ui2.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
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
import com.selsafen.ui2.LetterTileProvider;
import com.selsafen.ui2.model.CallLogEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class CallLogAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * The same list object handed to the ArrayAdapter base, so the base's item count matches what
	 * getView indexes here by position.
	 */
	ArrayList<CallLogEntry> callLogEntries;

	public CallLogAdapter(Context context, ArrayList entries) {
		super(context, R.layout.activity_callloglist, entries);
		this.context = context;

		this.callLogEntries = entries;

	}


	 // Uses the contact photo if there is one, else a letter tile for the name, else the app icon.
	 private Bitmap loadAvatar(String number,String name) {
	     ContentResolver  contentResolver = getContext().getApplicationContext().getContentResolver();		 
		 	// Uri.encode keeps characters such as '+' or '#' from breaking the path segment. Only
		 	// the photo URI column is requested.
		 	Cursor lookupCur=contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[]{ContactsContract.Data.PHOTO_URI}, null, null, null);
		    Bitmap bmpavatar = null;
		    
		    try {
		    // With no matching contact, or a contact whose photo URI is null or "", control falls
		    // through to the generated avatar.
		    if (lookupCur.moveToFirst())
		    {
		    	String uriString=lookupCur.getString(lookupCur.getColumnIndex(ContactsContract.Data.PHOTO_URI));
		    	if((uriString != null) && (!uriString.equals("")))
		    	{
		    		try {
		    			return MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(uriString));
		    		} catch (FileNotFoundException e) {
		    			// Photo not readable: fall back to a generated avatar.
		    		} catch (IOException e) {
		    		}catch (Exception e) {
		    		}			
		    	}
		    }
		    } finally {
		    	// Runs even when the photo is returned from inside the try, so the cursor is
		    	// closed on every path.
		    	lookupCur.close();
		    }
		    	// A name of "" goes to the launcher icon; any other name gets a tile.
		    	if(!name.equalsIgnoreCase("")){
		    		// A fresh provider is built per tile because its pickColor can serve only one
		    		// lookup.
		    		LetterTileProvider letterTileProvider = new LetterTileProvider(context);
		    		// The color key is the name, so a name keeps its tile color on every redraw.
		    		final Bitmap bitmap;
		    		Resources res = context.getResources();
		    		int width = res.getDimensionPixelSize(R.dimen.letter_tile_size);
		    		int height = res.getDimensionPixelSize(R.dimen.letter_tile_size);
		    		// Square bitmap: both sides use letter_tile_size.
		    		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    		final Canvas c = letterTileProvider.canvas;
		    		final TextPaint p = letterTileProvider.paint;
		    		c.setBitmap(bitmap);
		    		// Color index is |hashCode| % 8. For example, "A".hashCode() is 65, and 65 % 8
		    		// = 1, so the name "A" always gets color 1.
		    		c.drawColor(letterTileProvider.pickColor(name));
		    		final char firstChar = name.charAt (0);
		    		final boolean valid;
		    		// Only ASCII letters and digits count. A name starting with "É" or "+" gets
		    		// the default icon instead of a letter.
		    		if ('A' <= firstChar && firstChar <= 'Z'  ||
		    				'a' <= firstChar && firstChar <= 'z'  ||
		    				'0' <= firstChar && firstChar <= '9')  {
		    			valid = true;
		    		} else {
		    			valid = false;
		    		}
		    		if (valid) {
		    			letterTileProvider.letterBuffer[0] = Character.toUpperCase ( firstChar);
		    			final char[] displayedLetters;
		    			displayedLetters = letterTileProvider.letterBuffer;
		    			final int count = 1;
		    			p.setTextSize(letterTileProvider.fontSize);
		    			p.getTextBounds(displayedLetters, 0, count, letterTileProvider.textBounds);
		    			// Paint is center-aligned, so x = width/2 centers the letter horizontally.
		    			// The baseline sits half the glyph's bound height below the middle. For
		    			// example, in a 40 px tile with bounds top -14 and bottom 0, the baseline
		    			// is 20 + 7 = 27, and the glyph spans 13 to 27.
		    			c.drawText(displayedLetters, 0, count, width / 2, height / 2 + (letterTileProvider.textBounds.bottom - letterTileProvider.textBounds.top) / 2, p);
		    		} else {    				        
		    			// Drawn unscaled at the top-left corner over the colored background.
		    			c.drawBitmap(letterTileProvider.defaultAvatar, 0, 0, null);    				        
		    		}
		    		bmpavatar = bitmap;
		    		
		    		return bmpavatar;
		    	}
		    	else
		    	{
		    		// Reached only when no photo was found and the name is "".
		    		bmpavatar= BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);
		    	}
		    return bmpavatar;		 
	 };
	
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 LayoutInflater inflater = (LayoutInflater) context
				 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View rowView = inflater.inflate(R.layout.activity_callloglist, parent,
				 false);
		 SpannableString s;
		 TextView name_text = (TextView) rowView.findViewById(R.id.name);	
		 TextView number_text = (TextView) rowView.findViewById(R.id.number);
		 TextView call_time = (TextView) rowView.findViewById(R.id.call_Time);
		 ImageView logo=(ImageView)rowView.findViewById(R.id.logo);

		 TextView call_date = (TextView) rowView.findViewById(R.id.call_date);

		 CallLogEntry callLogEntry = callLogEntries.get(position);

		 // count is compared as text. For example, name "Ann" with count "3" shows "Ann(3)".
		 if(callLogEntry.count.equals("1")){
			 name_text.setText(callLogEntry.name);			
		 }else{	
			 name_text.setText(callLogEntry.name+"("+callLogEntry.count+")");			
		 }
		 s = new SpannableString(callLogEntry.durationText);
		 s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, s.length(),
				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 s.setSpan(new RelativeSizeSpan(0.7f), 0, s.length(),
				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 s.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, s.length(),
				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		 // Each span covers the whole string: opposite alignment, 70% text size, dark gray.
		 SpannableString sTime = new SpannableString(callLogEntry.timeText);
		 sTime.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, sTime.length(),
				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 sTime.setSpan(new RelativeSizeSpan(0.7f), 0, sTime.length(),
				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 sTime.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, sTime.length(),
				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		 number_text.setText(TextUtils.concat(callLogEntry.number));
		 call_time.setText(sTime);

		 SpannableString sDate = new SpannableString(callLogEntry.dateText);
		 sDate.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, sDate.length(),
				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 sDate.setSpan(new RelativeSizeSpan(0.7f), 0, sDate.length(),
				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 sDate.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, sDate.length(),
				 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 call_date.setText(sDate);


		 logo.setImageBitmap(loadAvatar(callLogEntry.number,callLogEntry.name));
		
		 return rowView;
	 
	 }
}
