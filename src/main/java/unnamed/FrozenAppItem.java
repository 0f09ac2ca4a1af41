/*
 * Counts disabled packages on rooted devices and offers a manual step that opens the frozen-app
 * screen. isOptimizable stores the count that getScanResult puts in its summary, so it must run
 * first. The work itself happens in the opened activity, so isProgressive does nothing and
 * getOptiResult returns null.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.lenovo.optimizer.AppManagerFrozenActivity;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.onekey.OneKeyItem;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult.ResultCallback;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult.ResultType;
import com.lenovo.optimizer.onekey.OneKeyItemBase;

import java.util.List;

/**
 * 冻结应用
 */
public final class FrozenAppItem extends OneKeyItemBase implements OneKeyItem {
    
    private Context context;
    /**
     * Number of disabled packages from the last rooted scan. A non-rooted check leaves the earlier
     * value in place.
     */
    private int itemCount;
    private ScanResult scanResult = null;

    public FrozenAppItem(Context context) {
        this.context = context;
    }
   
    @Override
    public final ItemKind getKind() {
        return ItemKind.OPTI_ITEM;
    }
    
    @Override
    public final CharSequence getSummary() {
        return context.getString(R.string.soft_analy_disable_item);
    }
    
    @Override
    public final boolean isOptimizable() {
        boolean result = false;
        // A new checker is built on every call rather than cached.
        RootChecker rootChecker = new RootChecker(context.getApplicationContext());
        if (rootChecker.isRooted()) {
            PackageLister lister = new PackageLister(context);
            List<AppItem> disableItems = lister.listDisabled();
            
            // A null list counts as zero items, so the item is not offered and the status is left
            // unchanged.
            if(disableItems == null) {
                itemCount = 0;
            } else {
                itemCount = disableItems.size();
            }
            
            if (itemCount > 0) {
                setOptiStatus(OptiStatus.WAITING);
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public final ScanResult getScanResult() {
        scanResult = new ScanResult(ResultType.SCAN_RESULT_MANUAL_OPTI);
        String summary = context.getString(R.string.soft_analy_disable_summary, Integer.valueOf(itemCount));
        scanResult.setSummary(summary);
        
        // The callback runs when the user acts on the result: it marks the item started and opens
        // the frozen-app activity from the stored context.
        scanResult.setCallback(new ResultCallback() {
			@Override
			public void onResult() {
				setOptiStatus(OptiStatus.START);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(context, AppManagerFrozenActivity.class);
                context.startActivity(intent);	
			}
        	
        });
        
        return scanResult;
    }

    @Override
    public final boolean isProgressive() {
        return false;
    }

    @Override
    public final ScanResult getOptiResult() {
        return null;
    }

    @Override
    public final CharSequence getTitle() {
        return context.getString(R.string.item_label_apk_frozen);
    }

    @Override
    public final int getIconRes() {
        return R.drawable.sysclear_one_btn_autorun_clear;
    }
}
