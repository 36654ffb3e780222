package com.prireria.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.prireria.R;
import com.prireria.ui.base.BaseActivity;
import com.prireria.ui.doNotSellMyData.DoNotSellMyDataActivity;

import java.util.Calendar;

public class AboutDisclaimerActivityBase extends BaseActivity{

    protected TextView versionNumberTextView;
    protected TextView yearTextView;
    protected TextView termsOfService;
    protected TextView privacy_policy_text_view;
    protected TextView privacy_center_text_view;
    protected TextView doNotSellMyData;


    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();

        // Every id looked up here must exist in the layout from getContentId; otherwise
        // findViewById returns null and the calls below throw.
        yearTextView = (TextView) findViewById(R.id.year_id_text_view);
        termsOfService = (TextView) findViewById(R.id.terms_of_service_tv);
        privacy_policy_text_view = (TextView) findViewById(R.id.privacy_policy_text_view);
        privacy_center_text_view = (TextView) findViewById(R.id.privacy_center_text_view);
        doNotSellMyData = (TextView) findViewById(R.id.do_not_sell_my_data_text_view);

        // LinkMovementMethod is what lets taps on link spans inside these texts open their
        // targets; without it the links show but do nothing.
        termsOfService.setMovementMethod(LinkMovementMethod.getInstance());
        privacy_policy_text_view.setMovementMethod(LinkMovementMethod.getInstance());
        privacy_center_text_view.setMovementMethod(LinkMovementMethod.getInstance());

        doNotSellMyData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutDisclaimerActivityBase.this, DoNotSellMyDataActivity.class);
                startActivity(intent);
            }
        });
        // The OR keeps the view's existing paint flags and only adds underlining.
        doNotSellMyData.setPaintFlags(doNotSellMyData.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        doNotSellMyData.setTextColor(getResources().getColor(android.R.color.white));

        versionNumberTextView = (TextView)findViewById(R.id.version_number_tv);
        PackageInfo packageInfo = null;
        try {
            // Flag 0 asks for basic package data, which is enough for versionName.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, packageInfo is still null here and this line throws.
        String version = packageInfo.versionName;
        versionNumberTextView.setText(getString(R.string.disclaimer_version) + " " + version );

        Calendar calendar = Calendar.getInstance();
        // The year comes from the device clock at creation time, so the line shows the device's
        // current year.
        int year = calendar.get(Calendar.YEAR);
        String copyRightTxt = "\u00A9 " + year + " " + getString(R.string.disclaimer_all_rights_reserved);
        yearTextView.setText(copyRightTxt);
    }

    @Override
    protected int getContentId() {
        // The layout holding every view id used in onCreateAfterContentView.
        return R.layout.activity_about_disclaimer;
    }

}
