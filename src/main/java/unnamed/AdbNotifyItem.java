/*
 * Reads the persist.adb.notify system property through a root shell and offers to set it to 0 when
 * it holds anything else. isOptimizable must run before getScanResult, because it leaves the
 * parsed value in adbNotifyValue, which decides whether the scan result is optimizable.
 * isProgressive then runs setprop between START and END status updates, and getOptiResult gives a
 * fixed summary.
 */
package unnamed;

import android.content.Context;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.onekey.OneKeyItem;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult.ResultType;
import com.lenovo.optimizer.onekey.OneKeyItemBase;

import java.io.IOException;

/**
 * USB连接提示
 */
public final class AdbNotifyItem extends OneKeyItemBase implements OneKeyItem {

	private Context context;
	private RootChecker rootChecker = null;
	private ScanResult scanResult = null;
	/**
	 * Holds the last reply text from getprop, and it is not cleared between calls.
	 */
	private String adbNotifyProp;
	/**
	 * Parsed property value, where 0 means nothing to change. An empty or absent reply sets it to
	 * 1, so the item still counts as optimizable.
	 */
	private int adbNotifyValue;

	public AdbNotifyItem(Context context) {
		this.context = context;
	}

	@Override
	public final ItemKind getKind() {
		return ItemKind.OPTI_ITEM;
	}

	@Override
	public final CharSequence getSummary() {
		return context.getString(R.string.usb_notify_onekey_item);
	}

	@Override
	public final boolean isOptimizable() {
		boolean result = false;

		if (rootChecker == null)
			rootChecker = new RootChecker(context.getApplicationContext());
		if (rootChecker.isRooted()) {
			// The context must return a ShellTerminal for this service name, or the cast throws
			// ClassCastException.
			ShellTerminal shellTerminal = (ShellTerminal) context
					.getSystemService("galdevio_root");
			ShellCommand sc = new ShellCommand(shellTerminal.getShell());
			sc.setReplyListener(new ShellCommand.ShellReplyListener() {

				@Override
				public void onReply(int rid, String message) {
					adbNotifyProp = message;

				}
			});
			try {
				sc.exec("getprop persist.adb.notify").start();
				sc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Example: reply "1" gives value 1 and true, and "0" gives false. "abc" fails parsing
			// and returns false, leaving adbNotifyValue at its earlier value.
			if(adbNotifyProp!=null && !adbNotifyProp.equals("")) {
				Logger.logDebug("adbnotify","prop=" + adbNotifyProp);
			try {
				adbNotifyValue = Integer.parseInt(adbNotifyProp);
			} catch (Exception e) {
				return result;
			}
			if (adbNotifyValue != 0)
				result = true;
			} else {
				adbNotifyValue = 1;
				result = true;
			}
		}
		return result;
	}

	@Override
	public final ScanResult getScanResult() {
		scanResult = new ScanResult(ResultType.SCAN_RESULT_AUTO_OPTI);
		if (adbNotifyValue != 0) {
			scanResult.setOptimizable(true);
		} else {
			scanResult.setOptimizable(false);
		}
		scanResult.setSummary(context
				.getString(R.string.usb_notify_onekey_summarg));
		return scanResult;
	}

	@Override
	public final boolean isProgressive() {
		setOptiStatus(OptiStatus.START);
		ShellTerminal shellTerminal = (ShellTerminal) context
				.getSystemService("galdevio_root");
		ShellCommand sc = new ShellCommand(shellTerminal.getShell());
		try {
			// The setprop outcome is not read: an IOException is only printed, END is still set
			// and true is returned.
			sc.exec("setprop persist.adb.notify 0").start();
			sc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setOptiStatus(OptiStatus.END);
		return true;
	}

	@Override
	public final ScanResult getOptiResult() {
		scanResult = new ScanResult(ResultType.OPTI_RESULT);
		scanResult.setSummary(context
				.getString(R.string.usb_notify_onekey_opti_finsh));
		return scanResult;
	}

	@Override
	public final CharSequence getTitle() {
		return context.getString(R.string.sysclear_cache_title);
	}

	@Override
	public final int getIconRes() {
		return R.drawable.sysclear_one_key_icon_cache_clear;
	}

}
