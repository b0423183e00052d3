/*
 * Binds a list of Msg to ListView rows built from the given layout. Each row shows the message
 * time, puts the content in the left or right bubble depending on type, and hides the other
 * bubble.
 */
package com.dramerel.elephant.ui.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dramerel.elephant.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Chat lines in msg_item rows: received ones on the left, sent ones on the right, each under its
 * time.
 */
public class MsgAdapter extends ArrayAdapter<Msg> {
    private final int resourceId;

    public MsgAdapter(Context context, int resourceId, List<Msg> msgList) {
        super(context, resourceId, msgList);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Msg msg = getItem(position);
        // A recycled row is reused when one is passed in. Because of that reuse, both bubbles'
        // visibility is set on every call; otherwise a row could keep the side of the message it
        // showed before.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        TextView time = view.findViewById(R.id.time);
        // Formats createdAt as year-month-day and 24-hour time to the second.
        time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(msg.getCreatedAt()));
        boolean sent = msg.getType() == 1;
        view.findViewById(R.id.left_layout).setVisibility(sent ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.right_layout).setVisibility(sent ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(sent ? R.id.right_msg : R.id.left_msg)).setText(msg.getContent());
        return view;
    }
}
