/*
 * Shows a route passed in the intent extras as one padded text view under the title bar, with no
 * right-hand text or image.
 */
package com.al.salam.map;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.WindowUtils;

/**
 * Shows the route the navigation engine handed over: start and end with their points.
 */
public class BNavigatorActivity extends TitlebarActivity {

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
        return getString(R.string.navigator_title);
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
        // Reads the start_name, start_lat, start_lon, end_name, end_lat and end_lon extras. A
        // missing name gives null and a missing coordinate 0.0; with no extras at all the text
        // stays empty.
        Bundle route = getIntent().getExtras();
        TextView routeTV = new TextView(this);
        // Sixteen dp of padding on every side, converted to pixels.
        int padding = WindowUtils.dip2px(this, 16);
        routeTV.setPadding(padding, padding, padding, padding);
        // setTextSize with one argument uses sp units.
        routeTV.setTextSize(18);
        if (route != null) {
            routeTV.setText(getString(R.string.navigator_route,
                    route.getString("start_name"), route.getDouble("start_lat"), route.getDouble("start_lon"),
                    route.getString("end_name"), route.getDouble("end_lat"), route.getDouble("end_lon")));
        }
        return routeTV;
    }
}
