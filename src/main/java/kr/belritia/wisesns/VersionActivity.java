/*
 * Displays the installed app's versionName after a localized label, and finishes when the back
 * button is tapped.
 */
package kr.belritia.wisesns;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;

public class VersionActivity extends CheckPassCodeActivity
{
    private TextView mCurrentVersionTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_versionactivity);

        mCurrentVersionTextView = (TextView) findViewById(R.id.currentversion_textview);
        try
        {
            // Flags 0 request only basic package info. The lookup uses this app's own package
            // name; if it throws, the TextView keeps the text from its layout.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mCurrentVersionTextView.setText(getString(R.string.main_settingtab_currentversion) + " : " + pInfo.versionName);
        }catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        findViewById(R.id.setting_back_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // finish() closes this screen and returns to the one below it on the back stack.
                finish();
            }
        });
    }
}
