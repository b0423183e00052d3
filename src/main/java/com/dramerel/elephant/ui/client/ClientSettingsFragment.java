/*
 * Shows the settings screen from R.xml.preferences and handles clicks on its about, feedback and
 * privacy_policy entries. onCreatePreferences registers this fragment as the click listener for
 * those three keys, and onPreferenceClick dispatches on the key to an about dialog, a feedback
 * dialog or PrivacyPolicyActivity. Both dialogs are built in code each time they are opened, so
 * nothing is kept between clicks.
 */
package com.dramerel.elephant.ui.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dramerel.elephant.R;
import com.dramerel.elephant.ui.PrivacyPolicyActivity;

public class ClientSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null when the XML lacks the key, which would throw on the next
        // line; the three keys looked up here must match the strings compared in
        // onPreferenceClick.
        Preference aboutPreference = findPreference("about");
        aboutPreference.setOnPreferenceClickListener(this);

        Preference feedbackPreference = findPreference("feedback");
        feedbackPreference.setOnPreferenceClickListener(this);

        Preference privacyPolicyPreference = findPreference("privacy_policy");
        privacyPolicyPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the click as handled; any other key returns false so the default
        // preference handling applies.
        if (preference.getKey().equals("about")) {
            showAboutDialog();
            return true;
        } else if (preference.getKey().equals("feedback")) {
            showFeedbackDialog();
            return true;
        } else if (preference.getKey().equals("privacy_policy")) {
            Intent intent = new Intent(getContext(), PrivacyPolicyActivity.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(getResources().getDrawable(R.mipmap.ic_launcher));
        builder.setTitle(getString(R.string.app_name));
        // The version text is fixed here rather than read from the installed package.
        String message = "版本:" + "V1.0";
        message += "\nICP备案号:陕ICP备0000000000号-1A";
        message += "\nCopyright © 2024 象存版权所有";
        builder.setMessage(message);
        // A null listener just lets the button close the dialog.
        builder.setPositiveButton("确定", null);
        builder.show();
    }

    private void showFeedbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // 创建自定义标题视图
        LinearLayout titleLayout = new LinearLayout(getContext());
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // These padding values are raw pixels, unlike the dp-converted sizes used for the input
        // below.
        titleLayout.setPadding(24, 24, 24, 0);

        // 标题文本
        TextView titleView = new TextView(getContext());
        titleView.setText("反馈");
        // COMPLEX_UNIT_SP makes the 18 scale with the user's font-size setting.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(null, Typeface.BOLD);
        titleLayout.addView(titleView);

        builder.setCustomTitle(titleLayout);

        // 创建对话框布局
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(getContext());
        input.setHint("请输入内容");
        // applyDimension converts dp to pixels using the display density, and the cast truncates
        // the result; at density 2.0 the 100 dp height becomes 200 px.
        int inputHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                inputHeight);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        // 10 dp on the left and right, 5 dp on top and none below.
        layoutParams.setMargins(margin, bottomMargin, margin, 0);
        input.setLayoutParams(layoutParams);

        // 添加内边距
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        input.setPadding(padding, 0, padding, 0);

        // 创建圆角矩形背景
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Corner radius and stroke width are in pixels, so they do not scale with density.
        shape.setCornerRadius(8);
        shape.setStroke(2, Color.GRAY); // 2px 灰色描边

        // 设置圆角矩形背景
        input.setBackground(shape);

        layout.addView(input);

        // 添加联系方式
        TextView contactText = new TextView(getContext());
        LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contactParams.setMargins(margin, bottomMargin, margin, bottomMargin);
        contactText.setLayoutParams(contactParams);
        contactText.setText("QQ群：123456789");
        layout.addView(contactText);

        builder.setView(layout);

        // The button is created with no action here; its real click handler is attached in onShow.
        builder.setPositiveButton("提交", null);
        AlertDialog dialog = builder.create();
        // getButton only returns the button once the dialog is shown, so the handler is set in
        // OnShowListener; because it replaces the default handler, an empty entry keeps the dialog
        // open instead of closing it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Input made only of whitespace counts as empty after trim.
                        String feedback = input.getText().toString().trim();
                        if (feedback.isEmpty()) {
                            Toast.makeText(getContext(), "请输入内容", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "感谢您的反馈！", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

}
