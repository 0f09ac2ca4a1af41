/*
 * Shows the update offer from the extras SusUpdater puts on the intent. Version name, formatted
 * size and description are set only when versionname is present; otherwise the layout's own text
 * stays. The positive button passes the url, apkname and filesize extras to SUS.downloadApp and
 * closes the activity. The negative button only closes it, and the neutral one is hidden.
 */
package com.lenovo.optimizer.update;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.lenovo.lps.sus.SUS;
import com.lenovo.optimizer.R;

public class VersionUpdateDialogActivity extends Activity {

	private TextView title;
	private TextView version;
	private TextView size;
	private TextView content;

	/**
	 * Its handleMessage adds nothing to the base Handler.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_dialog);
		title = (TextView) findViewById(R.id.title);
		version = (TextView) findViewById(R.id.version);
		size = (TextView) findViewById(R.id.size);
		content = (TextView) findViewById(R.id.update_content);

		String versionName = getIntent().getStringExtra("versionname");
		if (versionName != null) {
			title.setText(R.string.SUS_VERSIONUPDATE);
			version.setText(versionName);
			// A missing filesize shows as 0 bytes, and the same default is passed to downloadApp.
			size.setText(Formatter.formatFileSize(this, getIntent()
					.getLongExtra("filesize", 0)));
			content.setText(getIntent().getStringExtra("appinfo"));

		}
		TextView okBtn = (TextView) findViewById(R.id.positiveButton);
		okBtn.setText(R.string.SUS_UPDATE);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View v) {
				SUS.downloadApp(VersionUpdateDialogActivity.this, getIntent()
						.getStringExtra("url"), getIntent().getStringExtra(
						"apkname"), getIntent().getLongExtra("filesize", 0));
				finish();
			}
		});

		findViewById(R.id.neutralButton).setVisibility(View.GONE);

		TextView cancelBtn = (TextView) findViewById(R.id.negativeButton);
		cancelBtn.setText(R.string.SUS_CANCEL);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View v) {
				finish();
			}
		});

	}
}
