/*
 * Feedback screen: the button reads the trimmed input text and either passes it to
 * sendFeedbackToServer or shows a toast asking for content.
 */
package com.dramerel.elephant.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dramerel.elephant.R;

public class FeedbackActivity extends AppCompatActivity {

    private EditText feedbackInput;
    private Button sendFeedbackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        feedbackInput = findViewById(R.id.feedback_input);
        sendFeedbackBtn = findViewById(R.id.send_feedback_btn);

        sendFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input made only of spaces or line breaks counts as empty,
                // so it gets the prompt toast instead of being sent.
                String feedback = feedbackInput.getText().toString().trim();
                if (!feedback.isEmpty()) {
                    sendFeedbackToServer(feedback);
                } else {
                    Toast.makeText(FeedbackActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Confirms with a short success toast shown on this activity's context.
     */
    private void sendFeedbackToServer(String feedback) {
        Toast.makeText(this, "反馈发送成功", Toast.LENGTH_SHORT).show();
    }
}
