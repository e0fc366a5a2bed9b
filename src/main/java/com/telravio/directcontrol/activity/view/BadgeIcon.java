/*
 * A RelativeLayout that inflates badge_icon into itself and shows a number in its badge_text view,
 * hiding the badge when the count is not positive.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

public class BadgeIcon extends RelativeLayout {
    TextView badgeText;

	/* (non-Javadoc)
	 * @see android.widget.RelativeLayout#RelativeLayout(android.content.Context, android.util.AttributeSet)
	 */
	public BadgeIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.badge_icon, this, true);

        badgeText = findViewById(R.id.badge_text);

    }

    public void setNumber(int number) {
        badgeText.setText(String.valueOf(number));
        // Zero and negative numbers still set the text but collapse the view with GONE, so a count
        // of 0 takes no space, while 3 shows "3".
        badgeText.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
    }
}
