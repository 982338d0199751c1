/*
 * Shows a full-screen privacy consent dialog and records in SharedPreferences that the user
 * accepted it. onCreate puts the text from getPrivacyContent into the center view, and
 * getClickableSpan makes each 《…》 title in it clickable. Each title gets its URL from
 * getPrivacyUrl, chosen by the title's position and the publish channel from PublishHelper. A
 * click on a title goes through showDialog, which either opens an in-app PrivacyOppoAlertDialog
 * (hiding this dialog until that one closes) or hands the URL to an ACTION_VIEW intent. Accepting
 * writes the "key_privacy_dialog_has_show" flag, which callers read back through the static
 * hasShowPrivacyDialog.
 */
package com.obsatix.notifylib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obsatix.publish.IPublishChannel;
import com.obsatix.publish.PublishHelper;

public class PrivacyDialog extends Dialog {
    TextView mConfirmView;
    TextView mTitleView;
    TextView mCancelView;
    TextView mCenterContainer;
    /**
     * The context passed to the constructor; setHasShowPrivacyDialog writes the accepted flag
     * through it.
     */
    private Context activityContext;

    public PrivacyDialog(Context context) {
        super(context);
        activityContext = context;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public Context getActivityContext() {
        return this.activityContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("PrivacyDialog", "==========PrivacyDialog.onCreate");
        // Window features must be requested before super.onCreate and setContentView add content,
        // otherwise requestFeature throws; that is why these window calls come first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // With both the outside-touch and back-key cancel turned off, only the confirm button or
        // the cancel-confirmation dialog's buttons can close this dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // MATCH_PARENT for both width and height, so the transparent window covers the whole
        // screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mCancelView = findViewById(R.id.cancel);
        mConfirmView = findViewById(R.id.confirm);
        mTitleView = findViewById(R.id.title);

        mCenterContainer = findViewById(R.id.center_container);
        // The spanned text carries the underline, red colour and click spans built in
        // getClickableSpan for each 《…》 title.
        mCenterContainer.setText(getClickableSpan());
        mCenterContainer.setMovementMethod(LinkMovementMethod.getInstance()); //必须调用否则链接将不可直接的跳转

        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does not dismiss at once: it opens a second, plain AlertDialog whose
                // positive button takes the same path as mConfirmView.
                AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyDialog.this.getContext());
                builder.setMessage("收集个人信息为我们向您提供服务所必需。我们仅会将您的个人信息用于向您提供服务，且已采用符合业界标准的安全防护措施保护这些信息。");
                builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("PrivacyDialog", "==========builder.setPositiveButton");
                        setHasShowPrivacyDialog(true);
                        PrivacyDialog.this.dismiss();
                    }
                });
                builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("PrivacyDialog", "==========builder.setNegativeButton");
                        // The negative button ends the whole process, so the accepted flag stays
                        // unset and the dialog is shown again on a later launch if the caller
                        // checks hasShowPrivacyDialog.
                        System.exit(0);
                    }
                });

                builder.show();
            }
        });
        // Confirm stores the flag synchronously and only then dismisses, so a caller reacting to
        // dismissal reads true from hasShowPrivacyDialog.
        mConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("PrivacyDialog", "==========mConfirmView.setOnClickListener");
                setHasShowPrivacyDialog(true);
                PrivacyDialog.this.dismiss();
            }
        });
        Log.e("PrivacyDialog", "==========PrivacyDialog.onCreate over");
    }


    /**
     * Picks one of five texts by publish channel, and each text fixes how many 《…》 titles
     * getClickableSpan will link. The PUBLISH_BAIDU text has three titles; the others have four.
     */
    private String getPrivacyContent() {
        String privacyContents;
        String channel = PublishHelper.getInstance().getPublishChannel();
        // Compares the channel with == against the IPublishChannel constants, and any channel not
        // matched falls to the final else text.
        if (channel == IPublishChannel.PUBLISH_CN) {
            privacyContents = "尊敬的玩家：\n" + "感谢您选择本游戏。请您在操作前仔细阅读《示例工作室游戏用户协议》《示例工作室个人信息保护政策》及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行重点标注。\n" +
                    "我们会依法处理您的个人信息，包括为实名认证的要求*收集您的身份证信息*，详见《示例工作室个人信息保护政策》 。\n" +
                    "提示：点击“同意”即视为您已阅读并接受上述所有文件。\n";
        } else if (channel == IPublishChannel.PUBLISH_BAIDU) {
            privacyContents = "尊敬的玩家：\n" + "感谢您选择本游戏。请您在操作前仔细阅读《示例工作室游戏用户协议》《示例工作室个人信息保护政策》及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行了重点标注。\n" +
                    "提示：点击“同意”代表您知悉和接受上述所有文件。\n" +
                    "关于您的账号注册、实名认证及支付相关的内容请参考联运渠道的用户协议和隐私政策。当您通过百度手机助手等百度渠道下载和运行我们的应用时，<b>我们的应用中所接入的百度联运渠道SDK将会要求获取您设备的“位置”权限，通过该权限获得的您的个人信息由百度自行收集和处理。";
        } else if (channel == IPublishChannel.PUBLISH_XiaoMi) {
            privacyContents = "尊敬的玩家：\n" + "感谢您选择本游戏。请您在操作前仔细阅读《示例工作室游戏用户协议》《示例工作室个人信息保护政策》及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行了重点标注。\n" +
                    "提示：点击“同意”代表您知悉和接受上述所有文件。\n" +
                    "本游戏接入了小米游戏服务SDK，提供登录和支付以及实名制服务，所收集信息请阅读《小米游戏服务隐私政策》。\n" +
                    "您也可查看示例工作室个人信息保护政策了解联运渠道方SDK收集的信息。";
        } else if (channel == IPublishChannel.PUBLISH_TT) {
            privacyContents = "尊敬的玩家：\n" + "感谢您选择本游戏。请您在操作前仔细阅读《示例工作室游戏用户协议》《示例工作室个人信息保护政策》及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行了重点标注。\n" +
                    "提示：点击“同意”代表您知悉和接受上述所有文件。\n" +
                    "本游戏接入了TT玩加游戏服务SDK，提供登录和支付以及实名制服务，所收集信息请阅读《TT玩加隐私保护指引》。\n" +
                    "您也可查看示例工作室个人信息保护政策了解联运渠道方SDK收集的信息。";
        } else {
            privacyContents = "尊敬的玩家：\n" + "感谢您选择本游戏。请您在操作前仔细阅读《示例工作室游戏用户协议》《示例工作室个人信息保护政策》及《第三方SDK收集个人信息情况表》。其中需要您特别注意的内容，我们已进行了重点标注。\n" +
                    "提示：点击“同意”代表您知悉和接受上述所有文件。如您不同意且有待解决的资费等问题，您可通过上述协议中列明的方式与我们联系。\n" +
                    "账号注册、实名认证及支付等内容请参考联运渠道的用户协议和隐私政策。您也可查看《示例工作室个人信息保护政策》了解联运渠道方SDK收集的信息。";
        }
        return privacyContents;
    }

    /**
     * Maps a 1-based title position to a URL: 1 is the agreement page and 3 the SDK page on every
     * channel. Position 4 has its own page only for PUBLISH_XiaoMi and PUBLISH_TT.
     */
    private String getPrivacyUrl(int index) {
        String channel = PublishHelper.getInstance().getPublishChannel();
        if (channel == IPublishChannel.PUBLISH_XiaoMi) {
            if (index == 1)
                return "http://privacy.studio.example/cn/agreement_cn.html";
            if (index == 3)
                return "http://privacy.studio.example/cn/sdk_privacy_cn.html";
            if(index == 4)
                return "https://privacy.mi.com/xiaomigame-sdk/zh_CN/";
        }
        else if (channel == IPublishChannel.PUBLISH_TT) {
            if (index == 1)
                return "http://privacy.studio.example/cn/agreement_cn.html";
            if (index == 3)
                return "http://privacy.studio.example/cn/sdk_privacy_cn.html";
            if(index == 4)
                return "http://tg.ttwanjia.com/tt/yisi20210316.html";
        }
        else {
            if (index == 1)
                return "http://privacy.studio.example/cn/agreement_cn.html";
            if (index == 3)
                return "http://privacy.studio.example/cn/sdk_privacy_cn.html";

        }
        // Reached for position 2 on every channel and for position 4 outside PUBLISH_XiaoMi and
        // PUBLISH_TT. With the PUBLISH_CN text, for example, the fourth title is the repeated
        // policy title, so it links here.
        return "http://privacy.studio.example/cn/privacy_cn.html";
    }

    /**
     * Pairs the n-th 《 with the n-th 》 and stops when either runs out; this works because the
     * texts never nest brackets.
     */
    private SpannableString getClickableSpan() {
        String contents = getPrivacyContent();

        SpannableString ss = new SpannableString(contents);

        //开始的位置
        int startIndex = contents.indexOf("《");
        //结束的位置
        int endIndex = contents.indexOf("》");

        // Counts titles from 1, so the first pair gets getPrivacyUrl(1). With the default text,
        // the pairs get positions 1, 2, 3 and 4, which open the agreement, privacy, SDK and
        // privacy pages.
        int urlIndex = 0;
        while (startIndex != -1 && endIndex != -1) {
            urlIndex = urlIndex + 1;
            UnderlineSpan underlineSpan = new UnderlineSpan();
            // endIndex + 1 makes the range cover the closing 》. The underline, click and
            // colour spans all share this range.
            ss.setSpan(underlineSpan, startIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            //点击后打开对应的链接
            ss.setSpan(new MyClickableSpan(getPrivacyUrl(urlIndex)), startIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //设置为红色
            ss.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Each search starts one past the last match, so the same bracket is never found
            // twice.
            startIndex = contents.indexOf("《", startIndex + 1);
            endIndex = contents.indexOf("》", endIndex + 1);
        }
        return ss;
    }


    /**
     * A channel equal to PUBLISH_OPPO keeps the user in the app. Any other channel launches an
     * external viewer through the static LaunchActivity.sInstance.
     */
    private void showDialog(String url) {
        if (PublishHelper.getInstance().getPublishChannel() == IPublishChannel.PUBLISH_OPPO) {
            PrivacyOppoAlertDialog dialog = new PrivacyOppoAlertDialog(this.getContext());
            dialog.setUrl(url);
            dialog.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    PrivacyDialog.this.show();
                }
            });
            dialog.show();
            // hide() keeps this dialog's state rather than dismissing it, so the dismiss listener
            // above can show the same instance again once the terms dialog closes.
            hide();
        } else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            LaunchActivity.sInstance.startActivity(intent);
        }
    }


    class MyClickableSpan extends ClickableSpan {
        private String mUrl;

        public MyClickableSpan(String url) {
            this.mUrl = url;
        }

        @Override
        public void onClick(View view) {
            showDialog(mUrl);
        }
    }

    /**
     * Stores the flag under the key that hasShowPrivacyDialog reads and returns whether commit
     * succeeded.
     */
    private boolean setHasShowPrivacyDialog(boolean isShow) {
        return putBoolean(activityContext, "key_privacy_dialog_has_show", isShow);
    }

    /**
     * Returns false until setHasShowPrivacyDialog(true) has been committed, including on a first
     * run with no stored value.
     */
    public static boolean hasShowPrivacyDialog(Context cxt) {
        return getBoolean(cxt, "key_privacy_dialog_has_show", false);
    }

    private static final String SETTINGS_PREFS = "settings_prefs.xml";

    public static final boolean getBoolean(Context cxt, String key, boolean defValue) {
        return cxt.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static final boolean putBoolean(Context cxt, String key, boolean value) {
        SharedPreferences sp = cxt.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // commit() writes synchronously and reports success, unlike apply().
        return editor.putBoolean(key, value).commit();
    }

}
