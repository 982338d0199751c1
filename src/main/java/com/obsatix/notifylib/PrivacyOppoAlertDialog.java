/*
 * Shows the text of a terms document full-screen in a scrollable TextView, with a confirm button
 * that dismisses it. setUrl must be called before the dialog is first shown, since onCreate, which
 * runs on first show, picks which asset file to load by comparing that URL with three known page
 * URLs. The chosen asset is read line by line into one string.
 */
package com.obsatix.notifylib;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrivacyOppoAlertDialog extends Dialog {
    TextView mConfirmView;
    TextView mContentView;

    private String mUrl;
    private String Tag = "PrivacyOppoAlertDialog";
    private Context activityContext;

    public PrivacyOppoAlertDialog(Context context) {
        super(context);
        activityContext = context;
    }

    /**
     * Only read when onCreate runs on the first show, so a later call does not change the text
     * already displayed.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate and setContentView, as
        // requestFeature requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy_alert_oppo);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mConfirmView = findViewById(R.id.confirm);
        mContentView = findViewById(R.id.textView);

        mContentView.setMovementMethod(ScrollingMovementMethod.getInstance()); //使内容可以滚动
        // Must run after mContentView is looked up, since initContent writes into it.
        initContent();

        mConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(Tag, "PrivacyOppoAlertDialog dismiss ");
                PrivacyOppoAlertDialog.this.dismiss();
            }
        });
    }

    private void initContent() {
        // 根据链接显示 assets 中对应的条款文本
        Log.i(Tag, "url = " + mUrl);
        // A URL matching none of the three cases leaves the text view as the layout set it, and
        // this includes the channel-specific position-4 pages.
        switch (mUrl) {
            case "http://privacy.studio.example/cn/agreement_cn.html":
                mContentView.setText(getTermsString("agreement"));
                break;
            case "http://privacy.studio.example/cn/privacy_cn.html":
                mContentView.setText(getTermsString("privacy"));
                break;
            case "http://privacy.studio.example/cn/sdk_privacy_cn.html":
                mContentView.setText(getTermsString("sdk"));
                break;
        }
    }

    /**
     * Opens "<fileName>.txt" from the app's assets. For example, "sdk" reads "sdk.txt".
     */
    private String getTermsString(String fileName) {
        AssetManager assetManager = activityContext.getAssets();
        String result = "";
        BufferedReader bf = null;
        StringBuilder sb = null;
        try {
            Log.i(Tag, "getTermsString file name start = " + fileName);
            // InputStreamReader without a charset decodes with the platform default.
            bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName + ".txt")));
            sb = new StringBuilder();
            String line = "";
            // readLine strips line endings, so each line gets "\n" back; the result therefore
            // always ends with a newline when the file is not empty.
            while ((line = bf.readLine()) != null) {
                sb.append(line + "\n");
            }
            bf.close();
            result = sb.toString();
            Log.i(Tag, "getTermsString file name end = " + fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // On an IOException the stack trace is printed and null is returned instead of the
            // empty default.
            return null;
        }
        return result;
    }
}
