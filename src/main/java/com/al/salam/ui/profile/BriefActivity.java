/*
 * Lets the user edit a short profile description. It reuses the feedback layout, and tapping its
 * submit area sends the text unchanged as "brief" through ProfileModel.editUserProfile. The reply
 * reaches uiHandler, which closes the screen on success and otherwise keeps it open with an error
 * toast.
 */
package com.al.salam.ui.profile;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.ProfileModel;
import com.al.salam.ui.TitlebarActivity;

import java.util.HashMap;

public class BriefActivity extends TitlebarActivity {

    /**
     * The title bar shows only the centre title, with no right text, image or click listener.
     */
    @Override
    protected String rightTextString() {
        return null;
    }

    @Override
    protected int rightImageResId() {
        return 0;
    }

    @Override
    protected String centerTitleString() {
        return getString(R.string.profile_brief_description);
    }

    @Override
    protected boolean isRightTextShow() {
        return false;
    }

    @Override
    protected boolean isRightImageShow() {
        return false;
    }

    @Override
    protected View.OnClickListener rightAreaClickListener() {
        return null;
    }


    @Override
    protected View containerView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_feedback, null);
        final EditText et = (EditText) view.findViewById(R.id.feedbackET);
        RelativeLayout commitRL = (RelativeLayout) view.findViewById(R.id.feedbackRL);
        commitRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The text is neither trimmed nor checked, so an empty description is sent as is.
                String feedback = et.getText().toString();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("brief", feedback);
                ProfileModel.editUserProfile(BriefActivity.this, uiHandler, params);
            }
        });
        return view;

    }

    /**
     * Created when the activity object is constructed, before any lifecycle method runs, so it
     * exists by the time the submit area can be tapped. arg1 equal to MobileWebApi.SUCCESS decides
     * the outcome.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.arg1 == MobileWebApi.SUCCESS) {
                Toast.makeText(BriefActivity.this, "提交简介成功!", Toast.LENGTH_SHORT).show();

                // The screen closes only on success, so after a failure the user can edit the text
                // and submit again.
                finish();
            } else {
                Toast.makeText(BriefActivity.this, "提交简介失败!", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
