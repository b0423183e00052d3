/*
 * Holds one chat screen's message list together with its adapter and list view. The adapter must
 * be set, and built on the list from getMsgList, and the list view must be set before
 * setMLvListViewAdapter or addMsg is called.
 */
package com.dramerel.elephant.ui.server;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ChatData {

    private ListView mLvListView;
    private MsgAdapter adapter;
    private List<Msg> msgList = new ArrayList<>();
    private Activity chatActivity;

    public ListView getMLvListView() {
        return mLvListView;
    }

    public void setMLvListView(ListView mLvListView) {
        this.mLvListView = mLvListView;
    }

    /**
     * Binds whatever adapter is currently stored, so setAdapter has to come first.
     */
    public void setMLvListViewAdapter() {
        this.mLvListView.setAdapter(adapter);
    }

    public MsgAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(MsgAdapter adapter) {
        this.adapter = adapter;
    }

    public List<Msg> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<Msg> msgList) {
        this.msgList = msgList;
    }

    /**
     * Appends, refreshes the adapter, then scrolls the list to the newest entry; it must run on
     * the UI thread.
     */
    public void addMsg (Msg msg) {
        this.msgList.add(msg);

        this.adapter.notifyDataSetChanged();
        this.mLvListView.setSelection(msgList.size());
    }

    public void setChatActivity(Activity chatActivity) { this.chatActivity = chatActivity;}
    public Activity getChatActivity() { return chatActivity;}
}
