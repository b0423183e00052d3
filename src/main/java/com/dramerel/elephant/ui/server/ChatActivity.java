/*
 * Shows the conversation with one contact, given as JSON in the "whom" extra. onCreate parses that
 * contact first, because InitUI uses its id both to load stored WordsDao rows and to filter
 * incoming messages. InitUI also wires ChatData to the list view and registers a Handler with
 * MyApplication, so messages posted to it with what == 1 for this contact are appended. Sending
 * shows the text at once, sends it through CommonUtil.sendMessage, then stores it with the
 * resulting status. onDestroy unregisters the handler.
 */
package com.dramerel.elephant.ui.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.dramerel.elephant.R;
import com.dramerel.elephant.WhomBean;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.db.dao.WordsDao;
import com.dramerel.elephant.db.domain.WordsDomain;

import java.sql.Timestamp;
import java.util.List;

public class ChatActivity extends AppCompatActivity {

    // control
    private Button mBtnSend;
    private Button mBtnBack;
    private EditText mEtInputText;

    /**
     * Registered with MyApplication at the end of InitUI and cleared in onDestroy, so it is
     * reachable from outside only while this activity lives.
     */
    private Handler chatHandler;

    // data
    private ChatData chatData;


    private WhomBean whomBean;
    private WordsDao wordsDao;



    private int status;
    private List<String> validIpList;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        
        // data
        String whomBeanStr = getIntent().getStringExtra("whom");
        // Must run before InitUI, which reads whomBean.getWhomId() for the history query and the
        // handler's filter.
        whomBean = JSON.parseObject(whomBeanStr, WhomBean.class);

        // init
        InitUI();

        mBtnSend.setOnClickListener(view -> {
            String content = mEtInputText.getText().toString();
            // Empty input is dropped before anything is shown, sent or stored; whitespace-only
            // text is not empty and goes through.
            if(content.equals("")) return;

            // The row starts as WORDS_INIT and gets its final status from the send result below.
            WordsDomain wordsDomain = new WordsDomain(whomBean.getWhomId(), content, StatusEnum.WORDS_INIT.toInt());

            // ui & data
            Timestamp createdAt = new Timestamp(System.currentTimeMillis());
            // type 1: sent by me
            Msg msg = new Msg(content, 1, createdAt);
            // The message is listed before the send result is known, so a failed send still stays
            // visible in this session.
            chatData.addMsg(msg);
            mEtInputText.setText("");

            // send to client
            if(CommonUtil.sendMessage(whomBean.getWhomId(), content)) {
                wordsDomain.setStatus(StatusEnum.WORDS_SEND_SUCCEED.toInt());
                Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
            } else {
                wordsDomain.setStatus(StatusEnum.WORDS_SEND_FAILED.toInt());
                Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
            }
            // stored with the outcome of the send
            wordsDao.create(wordsDomain);

        });

        mBtnBack.setOnClickListener(view -> {


            finish();
        });

    }

    private void InitUI() {

        // init data
        chatData = new ChatData();
        // The adapter is built on the same list object ChatData appends to, so
        // notifyDataSetChanged in addMsg shows new entries.
        chatData.setAdapter(new MsgAdapter(ChatActivity.this, R.layout.msg_item, chatData.getMsgList()));

        // listview
        mEtInputText = findViewById(R.id.et_inputText);
        mBtnBack = findViewById(R.id.back);
        mBtnSend = findViewById(R.id.send);
        // The list view must be set before setMLvListViewAdapter and before any addMsg, since both
        // dereference it.
        chatData.setMLvListView(findViewById(R.id.msg_list_view));
        chatData.setMLvListViewAdapter();
        chatData.setChatActivity(this);

        // load the stored history of this contact
        wordsDao = WordsDao.getInstance(getApplicationContext());
        List<WordsDomain> wordsDomainList = wordsDao.findByWhomId(whomBean.getWhomId());
        for(WordsDomain wordsDomain : wordsDomainList) {
            int type;
            // Stored rows with a status below 10 are shown as type 1 (sent by me), all others as
            // type 0 (received).
            if (wordsDomain.getStatus() < 10) {
                type = 1;
            } else {
                type = 0;
            }
            Msg msg = new Msg(wordsDomain.getContent(), type, wordsDomain.getCreatedAt());
            chatData.addMsg(msg);
        }

        // show incoming messages of this contact
        chatHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 1 is handled; any other message code is ignored.
                if(msg.what == 1) {
                    Bundle bundle = msg.getData();
                    String bundleWhomId = bundle.getString("whomId");
                    // Messages for other contacts are dropped; the sender must put a non-null
                    // "whomId" string in the bundle.
                    if(bundleWhomId.equals(whomBean.getWhomId())) {
                        String text = bundle.getString("text");

                        // ui & data
                        Timestamp createdAt = new Timestamp(System.currentTimeMillis());
                        // type 0: received
                        Msg msg0 = new Msg(text, 0, createdAt);
                        chatData.addMsg(msg0);
                    }
                }
            }
        };

        MyApplication.setChatHandler(chatHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are removed first, then MyApplication's reference is cleared, so
        // nothing more is delivered to this destroyed activity.
        chatHandler.removeCallbacksAndMessages(null);
        chatHandler = null;
        MyApplication.setChatHandler(null);
    }

}
