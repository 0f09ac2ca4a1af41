/*
 * Sets up an overview panel of optimizer tools: a title with an icon, a one-click button and rows
 * that each open another activity with a slide-in transition. All wiring happens in init;
 * setLoading does nothing. daysSinceFirstUse reads a stored "firstDay" date from the "Opti"
 * preferences to produce the value that chooses the title branch.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdevio.ui.ActivityPanel;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.SdCardCleanActivity;
import com.lenovo.optimizer.SyncSettingActivity;
import com.lenovo.optimizer.SysClearOneKeyActivity2;
import com.lenovo.optimizer.SysClearProcessActivity;
import com.lenovo.optimizer.SysClearTrashActivity;
import com.lenovo.optimizer.intentmanager.ReceiverManagerActivity;
import com.lenovo.optimizer.servicemanager.ServiceManagerActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import galdevio.app.GaldevioActivity;

public final class SystemOptimizePage extends ActivityPanel {

	/**
	 * Kept as a plain Activity so the click handlers can start activities and set the transition
	 * animation.
	 */
	private Activity hostActivity;

	public SystemOptimizePage(GaldevioActivity activity) {
		super(activity);
		hostActivity = activity;
	}

	@Override
	public final void setLoading(boolean isSelected) {
	}

	/**
	 * Attaches a click handler to view id that opens cls with an explicit ACTION_VIEW intent,
	 * sliding in from the right.
	 */
	private void bindNavigation(int id, final Class<?> cls) {
		findContentView(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
		        final Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setClass(getAndroidContext(), cls);
				hostActivity.startActivity(intent);
				hostActivity.overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});
	}

	@Override
	public final void init() {
		inflateContent(R.layout.main_system_optimize_page);

        final View sysClearOneClickBt = findContentView(R.id.top_btn);
		sysClearOneClickBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
		        final Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setClass(getAndroidContext(), SysClearOneKeyActivity2.class);
				hostActivity.startActivity(intent);
				hostActivity.overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});
		
        TextView title = (TextView) findContentView(R.id.title);
		// -1 means no usable stored date and 0 means less than a full day has passed; the result
		// picks the title string branch.
		int days = daysSinceFirstUse();
		String text;
		if (days == -1) {
			text = getAndroidContext().getResources().getString(R.string.main_tab_system_optimize_first);
		} else if (days == 0) {
			text = getAndroidContext().getResources().getString(R.string.main_tab_system_optimize_first);
		} else {
			text = getAndroidContext().getResources().getString(R.string.main_tab_system_optimize_first);
		}
        HighlightText daysText = new HighlightText(text, getAndroidContext().getResources().getColor(R.color.highlight));
		title.setText(daysText.build());
        ((ImageView) findContentView(R.id.title_icon)).setImageResource(R.drawable.main_top_icon);

		bindNavigation(R.id.info_layout_process_clear, SysClearProcessActivity.class);
		bindNavigation(R.id.info_layout_auto_run, ReceiverManagerActivity.class);
		bindNavigation(R.id.info_layout_cache_clear, SysClearTrashActivity.class);
		bindNavigation(R.id.info_layout_service, ServiceManagerActivity.class);
		bindNavigation(R.id.info_layout_storage, SdCardCleanActivity.class);
		// The settings entry uses the same navigation helper as the tool rows.
		bindNavigation(R.id.info_set, SyncSettingActivity.class);
	}

	/**
	 * Returns -1 when no "firstDay" string is stored or it fails to parse as yyyy-MM-dd. Otherwise
	 * it returns the whole days from that date's midnight (default time zone) to now, truncated.
	 * For example, a date stored for today, read at 14:00, gives 14 hours, which is 0 days;
	 * yesterday's date read at 09:00 gives 33 hours, which is 1 day.
	 */
	private int daysSinceFirstUse() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SharedPreferences mOpti = getAndroidContext().getSharedPreferences("Opti", Context.MODE_PRIVATE);
		if (mOpti == null) {
			SharedPreferences.Editor editor = mOpti.edit();
			Date date = new Date();
			String strDate = sdf.format(date);
			editor.putString("firstDay", strDate);
			editor.commit();
			return -1;
		} else {
			String strFirst = mOpti.getString("firstDay", null);
			if (strFirst == null) {
				return -1;
			} else {
				Date dateFirst;
				try {
					dateFirst = sdf.parse(strFirst);
				} catch (ParseException e) {
					e.printStackTrace();
					return -1;
				}
				Date today = new Date();
				// The divisor is 86,400,000 ms per day. The subtraction and division run in long,
				// and only the result is cast to int.
				return (int) ((today.getTime() - dateFirst.getTime()) / (60L * 60L
						* 24L * 1000L));
			}
		}

	}

}
