/*
 * Part of a screen bound to a host activity: it holds its own inflated content view and looks up
 * child views only inside it, while the inflater and resources come from the activity. The
 * constructor calls init() as its last step, before a subclass's own field initializers and
 * constructor body have run, so init sees those fields unset.
 */
package com.galdevio.ui;

import android.content.res.Resources;
import android.view.View;

import com.lenovo.optimizer.R;

import galdevio.app.GaldevioActivity;
import galdevio.app.GaldevioContextWrapper;

import unnamed.AnalyticsHelper;

public abstract class ActivityPanel extends GaldevioContextWrapper {
    private View contentView;
    private GaldevioActivity activity;
    private AnalyticsHelper helper;

    public ActivityPanel(GaldevioActivity activity) {
        super(activity.getGaldevioApp());
        helper = AnalyticsHelper.getInstance(activity);
        this.activity = activity;
        init();
    }

    public abstract void setLoading(boolean loading);

    protected void onReady() {
        return;
    }

    public final View getContentView() {
        return contentView;
    }

    public final void inflateContent(int resourceId) {
        // Inflated with no parent, so the view stays detached until added to a container.
        contentView = activity.getLayoutInflater().inflate(resourceId, null);
    }

    public final View findContentView(int resId) {
        // Yields null before inflateContent has run.
        return contentView == null ? null : contentView.findViewById(resId);
    }

    public final Resources getActivityResources() {
        return activity.getResources();
    }

    public final void showProgress(boolean shown) {
        // Like the activity's setProgressShown but searched within the panel's content, and a
        // ProgressBarEx needs R.id.content there as well.
        View c = findContentView(R.id.progressBarEx);
        if (c instanceof ProgressBarEx) {
            ProgressBarEx pbe = ((ProgressBarEx) c);
            if (pbe != null) {
                pbe.setShown(shown);
                if (shown)
                    findContentView(R.id.content).setVisibility(View.INVISIBLE);
                else
                    findContentView(R.id.content).setVisibility(View.VISIBLE);
            }
        } else if (c instanceof ImageAnimLayout) {
            if (shown)
                c.setVisibility(View.VISIBLE);
            else
                c.setVisibility(View.GONE);
        }
    }

    public final GaldevioActivity getActivity() {
        return activity;
    }

    public abstract void init();

}
