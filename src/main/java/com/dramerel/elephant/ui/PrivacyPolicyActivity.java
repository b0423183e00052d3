/*
 * Shows a fixed Chinese-language privacy policy: onCreate inflates the layout, finds its text view
 * and fills it with the string built by getPrivacyPolicyContent.
 */
package com.dramerel.elephant.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dramerel.elephant.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first, or the findViewById call below has no view tree to
        // search and returns null.
        setContentView(R.layout.activity_privacy_policy);

        TextView privacyPolicyTextView = findViewById(R.id.privacy_policy_text_view);
        // setText treats the string as plain text, so the double-asterisk heading markers and the
        // blank lines from the paired newlines appear exactly as written.
        privacyPolicyTextView.setText(getPrivacyPolicyContent());
    }

    /**
     * Builds the whole policy as one string of concatenated literals, with two newlines between
     * paragraphs and headings, so changing the policy text means editing these literals.
     */
    private String getPrivacyPolicyContent() {
        return "**隐私政策**\n\n" +
                "示例工作室开发了象存APP。本APP由示例工作室免费提供。\n\n" +
                "本页面用于告知用户（以下简称「您」）有关我们收集、使用和披露个人信息的政策,如果任何人决定使用我们的服务。\n\n" +
                "如果您选择使用我们的服务,则表示您同意按照本隐私政策收集和使用信息。我们收集的个人信息用于提供和改进服务。除本隐私政策所述外,我们不会使用或与任何人共享您的信息。\n\n" +
                "本隐私政策中使用的术语与我们的条款和条件中的定义相同,可在象存APP中访问,除非本隐私政策另有定义。\n\n" +
                "**信息收集和使用**\n\n" +
                "为了获得更好的体验,使用我们的服务时,我们可能需要您提供某些个人身份信息,包括但不限于IP地址。我们要求的信息将由我们保留并按本隐私政策所述使用。\n\n" +
                "**日志数据**\n\n" +
                "我们希望通知您,每当您使用我们的服务时,如果应用程序出现错误,我们会通过第三方产品在您的手机上收集称为日志数据的数据和信息。此日志数据可能包括您的设备Internet协议(“IP”)地址、设备名称、操作系统版本、应用程序配置、使用服务时间和日期以及其他统计信息。\n\n" +
                "**Cookies**\n\n" +
                "Cookies是作为匿名唯一标识符广泛使用的少量数据文件。这些文件是从您访问的网站发送到您的浏览器并存储在您设备的内部存储器中。\n\n" +
                "本服务不会明确使用这些“cookies”。但是,该应用程序可能会使用第三方代码和库,它们使用“cookies”来收集信息并改进其服务。您可以选择接受或拒绝这些cookies,并知道何时向您的设备发送cookie。如果您选择拒绝我们的cookies,您可能无法使用本服务的某些部分。\n\n" +
                "**安全性**\n\n" +
                "我们重视您在向我们提供个人信息时给予的信任,因此我们正在努力采用商业上可接受的保护方式。但请记住,互联网传输或电子存储方式均无法100%安全可靠,我们无法对其绝对安全性做出保证。\n\n" +
                "**链接到其他网站**\n\n" +
                "本服务可能包含指向其他网站的链接。如果您单击第三方链接,您将被重定向到该网站。请注意,这些外部网站不是由我们运营的。因此,我们强烈建议您查看这些网站的隐私政策。我们对任何第三方网站或服务的内容、隐私政策或做法不承担任何责任。\n\n" +
                "**对本隐私政策的更改**\n\n" +
                "我们可能会不时更新我们的隐私政策。因此,建议您定期查看本页面上的任何更改。如果进行更改,我们将通过在本页面上发布新的隐私政策来通知您。\n\n" +
                "本政策自2024年3月8日起生效\n\n" +
                "**联系我们**\n\n" +
                "如果您对我们的隐私政策有任何疑问或建议,请随时通过privacy@mail.example与我们联系。";
    }
}
