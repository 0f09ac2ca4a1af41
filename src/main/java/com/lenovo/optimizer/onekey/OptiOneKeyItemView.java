/*
 * Builds one list row from an icon, a title, an animated summary, a check box, a progress bar and
 * an arrow, all inflated into the row itself, and switches it between header, auto and manual
 * looks. The constructor fills the children from styled XML attributes. setItemType shows or hides
 * children and calls applyStyle, which reads background, padding, size and gravity from a style
 * resource at runtime. showProgress and showFinishIcon share the arrow's slot with the progress
 * bar.
 */
package com.lenovo.optimizer.onekey;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.AttrIds;

/**
 * sysclear module OneKey Item View
 * use in one By One OneKey optimization process
 * 
 */
public class OptiOneKeyItemView extends LinearLayout implements ViewSwitcher.ViewFactory {

    private ImageView iconView = null;
    private TextView titleView = null;
    private TextSwitcher contentSwitcher = null;
    private CheckBox checkBox = null;
    private ProgressBar progressBar = null;
    private ImageView arrowView = null;
    private CharSequence lastSummary;
    
    // constructor
    public OptiOneKeyItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // set our layout for this composite view
        LinearLayout layout = (LinearLayout) this.inflate(context, R.layout.sysclear_onekey_list_item, this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        // retrieve content from XML
        final TypedArray attributes = context.obtainStyledAttributes(
                attrs, AttrIds.Styleable.styleAttrs);

        // get the needed views from the local layout
        this.iconView = (ImageView) layout.findViewById(R.id.img_sysclear_system_type);
        if (this.iconView != null) {
            this.iconView.setImageDrawable(attributes.getDrawable(0));
        }

        this.titleView = (TextView) layout.findViewById(R.id.txt_sysclear_system_name);
        if (this.titleView != null) {
            this.setTitle(attributes.getText(1));
        }

        this.contentSwitcher = (TextSwitcher)
                layout.findViewById(R.id.txt_sysclear_system_content);
        if (this.contentSwitcher != null) {
            // The factory has to be set before setText, because the switcher asks makeView for the
            // text views it shows.
            this.contentSwitcher.setFactory(this);
            Animation in = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_in_up);
            Animation out = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_out_down);
            this.contentSwitcher.setInAnimation(in);
            this.contentSwitcher.setOutAnimation(out);
            this.contentSwitcher.setText(attributes.getText(2));

            // hide content TextSwitcher according to XML attribute
            if (!attributes.getBoolean(3, true)) {
                this.contentSwitcher.setVisibility(View.GONE);
            }
        }

        this.checkBox = (CheckBox) layout.findViewById(R.id.ckb_sysclear_system_checked);
        this.progressBar = (ProgressBar) layout.findViewById(R.id.progress);
        this.arrowView = (ImageView) layout.findViewById(R.id.manualItemArrow);
        
        // Recycled only after all four values have been read.
        attributes.recycle();
    }

    // set the Title text
    public final void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    // set the Icon resource
    public final void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    // set Content text
    public final void setSummary(CharSequence summary) {
        // Switching only when the text changes keeps a recycled row bound to the same text from
        // replaying the slide animation; the first call always switches, since lastSummary starts
        // as null.
        if (lastSummary == null || !lastSummary.equals(summary))
            contentSwitcher.setText(summary);
        lastSummary = summary;
    }

    public final void setArrowVisible(boolean visible) {
        if (visible) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
    }
    
    public final void showFinishIcon() {
        Log.d("OptiOneKeyItemView", "showOptiFinishIcon true");
        // The arrow's slot becomes the finish mark: it is shown with a new background and the
        // progress bar is hidden. showProgress does the reverse.
        arrowView.setVisibility(View.VISIBLE);
        arrowView.setBackgroundResource(R.drawable.health_state_ok);
        progressBar.setVisibility(View.GONE);
    }
    
    public final void showProgress() {
        arrowView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
    
    // private method
    
    private void setIconVisible(boolean visible) {
        if (visible) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }
    
    private void setTitleVisible(boolean visible) {
        if (visible) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Control showing or hiding content text view
     * @param visible,true for show,otherwise unvisible
     */
    private void setContentVisible(boolean visible) {
        if (visible) {
            contentSwitcher.setVisibility(View.VISIBLE);
        } else {
            contentSwitcher.setVisibility(View.GONE);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ViewSwitcher.ViewFactory#makeView()
     */
    @Override
    public View makeView() {
        // The TextSwitcher calls this to build the views it alternates between, each with top
        // gravity and gray text.
        TextView t = new TextView(this.getContext());
        t.setGravity(Gravity.TOP);
        t.setTextColor(this.getResources().getColor(R.color.gray11));
        return t;
    }

    public enum ItemViewType {
        CATALOG_ITEM_VIEW,  // catalog view
        AUTO_ITEM_VIEW,     // auto optimization item view
        MANUAL_ITEM_VIEW,   // manual optimization item view
    }
    
    public final void setItemType(ItemViewType type) {
        // Header rows also hide the check box; auto and manual rows leave its visibility as it
        // was.
        switch (type) {
        case CATALOG_ITEM_VIEW:
            setIconVisible(false);
            setTitleVisible(true);
            setContentVisible(false);
            setArrowVisible(false);
            checkBox.setVisibility(View.GONE);
            applyStyle(R.style.listitem_layout_catalog);
            break;
        case AUTO_ITEM_VIEW:
            setIconVisible(false);
            setTitleVisible(false);
            setContentVisible(true);
            setArrowVisible(false);
            applyStyle(R.style.listitem_onekey_auto);
            break;
        case MANUAL_ITEM_VIEW:
            setIconVisible(true);
            setTitleVisible(true);
            setContentVisible(true);
            setArrowVisible(true);
            applyStyle(R.style.listitem_layout_2);
            break;
        }
    }
    
    private void applyStyle(int resId) {
        // -1 marks an attribute the style does not set, so only the sides the style sets replace
        // the current padding.
        int bg = -1;
        int pl = -1;
        int pr = -1;
        int pt = -1;
        int pb = -1;
        titleView.setTextAppearance(getContext(), resId);
        // The case values below are indexes into the platform's internal View styleable.
        TypedArray a = getContext().obtainStyledAttributes(resId, com.android.internal.R.styleable.View);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
            case 12: // background
                // If the background value is not a resource, the given drawable is used instead.
                bg = a.getResourceId(attr, R.drawable.notification_text);
                setBackgroundResource(bg);
                break;
            case 14: // paddingLeft
                pl = a.getDimensionPixelSize(attr, -1);
                break;
            case 16: // paddingRight
                pr = a.getDimensionPixelSize(attr, -1);
                break;
            case 15: // paddingTop
                pt = a.getDimensionPixelSize(attr, -1);
                break;
            case 17: // paddingBottom
                pb = a.getDimensionPixelSize(attr, -1);
                break;
            }
        }
        a.recycle();
        
        // Example: a style that sets only paddingLeft to 16px gives setPadding(16, current top,
        // current right, current bottom).
        if (pl < 0) {
            pl = getPaddingLeft();
        }
        if (pt < 0) {
            pt = getPaddingTop();
        }
        if (pr < 0) {
            pr = getPaddingRight();
        }
        if (pb < 0) {
            pb = getPaddingBottom();
        }
        setPadding(pl, pt, pr, pb);
        a = getContext().obtainStyledAttributes(resId, com.android.internal.R.styleable.ViewGroup_MarginLayout);
        // Layout params must already exist, as they do for rows the adapter inflates against their
        // parent. getLayoutDimension with a name throws if the style lacks layout_height or
        // layout_width, so every style passed here must define both.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = a.getLayoutDimension(com.android.internal.R.styleable.ViewGroup_MarginLayout_layout_height, "layout_height");
        lp.width = a.getLayoutDimension(com.android.internal.R.styleable.ViewGroup_MarginLayout_layout_width, "layout_width");
        setLayoutParams(lp);
        a.recycle();
        a = getContext().obtainStyledAttributes(resId, com.android.internal.R.styleable.LinearLayout);
        final int gravity = a.getInt(com.android.internal.R.styleable.LinearLayout_gravity, -1);
        // -1 means the style sets no gravity, so the current gravity stays.
        if (gravity >= 0) {
            setGravity(gravity);
        }
        a.recycle();
        // Requests a redraw so the new background and padding appear.
        invalidate();
    }
}
