/*
 * Binds the message rows of one conversation for SendMessageActivity. Each row holds both a
 * received and a sent layout, and bindView shows one and hides the other according to the row's
 * messagetype. Sent messages also show a delivery icon and label taken from deliverystatus.
 * Binding row 0 restarts the activity's loader 0 while allMessagesLoaded is false, and the
 * activity handles the reload through its own loader callbacks.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.MessageFormatter;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import java.util.Date;

final class ImsMessageAdapter extends android.support.v4.widget.CursorAdapter {
    final SendMessageActivity activity;

    public ImsMessageAdapter(SendMessageActivity parent) {
        // autoRequery is true here, unlike the history and friends adapters, which pass false.
        super(parent, null, true);
        activity = parent;
    }

    @Override
    public final View newView(Context context, Cursor data, android.view.ViewGroup viewGroup) {
        // Inflated with no parent, so the list does not apply the row layout's root params.
        View view = activity.getLayoutInflater().inflate(R.layout.ims_message_row, null);
        MessageViewHolder holder = new MessageViewHolder();
    	holder.receivedLayout = (RelativeLayout)(view.findViewById(R.id.he));
    	holder.sentLayout = (RelativeLayout)(view.findViewById(R.id.me));
		holder.messageReceived = (TextView)(view.findViewById(R.id.message_he));
		holder.timeReceived = (TextView) (view.findViewById(R.id.time_he));
		holder.messageSent = (TextView)(view.findViewById(R.id.message_me));
		holder.timeSent = (TextView) (view.findViewById(R.id.time_me));
    	holder.deliveryStatusIcon = (ImageView) (view.findViewById(R.id.delivery_status));
    	holder.deliveryStatusText = (TextView) (view.findViewById(R.id.delivery_status_text));
        view.setTag(holder);
        return view;
    }

    @Override
    public final void bindView(View view, Context ct, Cursor data) {
        MessageViewHolder holder = ((MessageViewHolder) view.getTag());
        String messageContent = data.getString(data.getColumnIndex("messagecontent"));
    	Long date = data.getLong(data.getColumnIndex("date"));
    	short messageType = data.getShort(data.getColumnIndex("messagetype"));
    	// All four columns are read by name, so the cursor must include messagecontent, date,
    	// messagetype and deliverystatus.
    	int deliveryStatus = data.getInt(data.getColumnIndex("deliverystatus"));
    	
    	// messagetype 1 is received; 0 or any other value is drawn as sent. Both layouts'
    	// visibility is set every time because rows are recycled.
    	if(messageType == 1) {
    		holder.sentLayout.setVisibility(View.GONE);
    		holder.receivedLayout.setVisibility(View.VISIBLE);
    		holder.messageReceived.setText(MessageFormatter.format(ct, messageContent));
    		// toLocaleString formats with the device's default locale and time zone.
    		holder.timeReceived.setText(new Date(date).toLocaleString());
    	}
    	else {
    		holder.receivedLayout.setVisibility(View.GONE);
    		holder.sentLayout.setVisibility(View.VISIBLE);
    		holder.messageSent.setText(MessageFormatter.format(ct, messageContent));
    		holder.timeSent.setText(new Date(date).toLocaleString());
    		// deliverystatus 404 means failed and 200 means successful; any other value, such as 0
    		// or 500, shows as pending.
    		if(deliveryStatus == 404) {
    	    	holder.deliveryStatusIcon.setImageResource(R.drawable.ims_sending_failed);	
    	    	holder.deliveryStatusText.setText("Failed...");
    	    	holder.deliveryStatusText.setTextColor(Color.RED);
    		}
    		else if(deliveryStatus == 200) {
    	    	holder.deliveryStatusIcon.setImageResource(R.drawable.ims_sending_success);	
    	    	holder.deliveryStatusText.setText("Successful...");
    	    	holder.deliveryStatusText.setTextColor(Color.GREEN);
    		}
    		else {
    			holder.deliveryStatusIcon.setImageResource(R.drawable.ims_sending_pending);	
    			holder.deliveryStatusText.setText("Pending...");
    			holder.deliveryStatusText.setTextColor(Color.YELLOW);
    		}
    	}
    	
    	// Reaching the top row reloads to fetch older messages
    	if (data.getPosition() == 0 && !activity.allMessagesLoaded) {
    		activity.getSupportLoaderManager().restartLoader(0, null, activity);
    	}
    }
}
