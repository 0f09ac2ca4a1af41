/*
 * Centred vertical loading indicator of a spinner and a message line, each inflated from its own
 * layout and added as a child; setShown fades the whole view in or out and changes its visibility.
 */
package com.galdevio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.optimizer.R;

public class ProgressBarEx extends LinearLayout {
    private ProgressBar mSpinner;
    private TextView mMessageView;
    private boolean showText = false;

    public ProgressBarEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater inflate = LayoutInflater.from(context);

        mSpinner = (ProgressBar) inflate.inflate(R.layout.progressbar, null);
        mMessageView = (TextView) inflate.inflate(R.layout.textview, null);
        // The message starts hidden; setShown reveals it only when showText is true and does not
        // hide it again.
        mMessageView.setVisibility(View.GONE);

        addView(mSpinner);
        addView(mMessageView);
    }

    public final void setShown(boolean shown) {
        if (shown) {
            if (showText)
                mMessageView.setVisibility(View.VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            this.setVisibility(View.VISIBLE);
        } else {
            startAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out));
            // GONE rather than INVISIBLE, so the hidden indicator takes no space in the layout.
            this.setVisibility(View.GONE);
        }
    }
}
