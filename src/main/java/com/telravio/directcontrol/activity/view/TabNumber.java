/*
 * A RelativeLayout that inflates tab_button and reads and writes the text of its tab_number view.
 * The number is passed through as a string, with no numeric formatting or visibility change.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

public class TabNumber extends RelativeLayout {

    TextView numberView;

	/* (non-Javadoc)
	 * @see android.widget.RelativeLayout#RelativeLayout(android.content.Context, android.util.AttributeSet)
	 */
	public TabNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_button, this, true);

        numberView = findViewById(R.id.tab_number);

    }

    public CharSequence getNumber() {
        // Returns whatever the view currently shows, which is the layout's own text until
        // setNumber is called.
        return numberView.getText();
    }

    public void setNumber(String number) {
        numberView.setText(number);
    }

}
