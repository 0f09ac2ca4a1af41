/*
 * Shows the enabled packages that are not already in DisabledServiceManager's two-type or
 * three-type lists, with a spinner shown while they load off the main thread. Both lists are read
 * once when the load task is built. The task filters the packages and builds the adapter in the
 * background, and the list receives that adapter only when the task completes. Tapping anywhere on
 * a row flips its checkbox, and leaving the screen cancels a load still in progress.
 */
package com.lenovo.optimizer;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galdevio.ui.AbsActivity;
import com.galdevio.ui.DisabledServiceManager;

import java.util.List;

import unnamed.Filter;
import unnamed.PackageLister;
import unnamed.WhiteListAdapter;

/**
 * 清理进程白名单界面
 * 
 */
public class SysClearProcessWhiteListActivity extends AbsActivity {
    
    /**
     * Kept so that getBackIntent can cancel it.
     */
    private WhiteListLoadTask whiteListTask;

    @Override
    protected final int getContentLayoutId() {
        return R.layout.sysclear_process_whitelist;
    }

    @Override
    protected final void initListeners() {
        this.setTitle(R.string.sysclear_whitelist);
    }

    @Override
    protected final void onInitialize(Bundle savedInstanceState) {
        // The spinner stays on until onPostExecute sets the adapter.
        setProgressShown(true);
        ListView listview = (ListView) findViewById(R.id.list);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public final void onItemClick(AdapterView<?> listView, View itemView, int position,
                    long id) {
                Log.i("ClearProcessWhiteListAdapter", "listview on click");
                CheckBox checkbox = (CheckBox) itemView
                        .findViewById(R.id.checked);
                // Tapping the row toggles the same checkbox that a direct tap would.
                checkbox.setChecked(!checkbox.isChecked());
            }
        });
        
        whiteListTask = new WhiteListLoadTask();
        whiteListTask.execute();
    }
    
    /**
     * The task also serves as the Filter passed to listEnabled: the packages test() is true for
     * are left out of the adapter.
     */
    private final class WhiteListLoadTask extends AsyncTask implements Filter {
        private PackageLister loader = new PackageLister(SysClearProcessWhiteListActivity.this);
        private List<String> whiteList;
        private List<String> protectedList;
        
        /**
         * Runs on the thread that creates the task, here onInitialize, so test() works from a
         * snapshot of both lists taken before the load starts.
         */
        private WhiteListLoadTask() {
            this.whiteList = DisabledServiceManager.getInstance(
                    SysClearProcessWhiteListActivity.this.getAndroidContext()).getTwoTypePackages();
            this.protectedList = DisabledServiceManager.getInstance(
                    SysClearProcessWhiteListActivity.this.getAndroidContext()).getThreeTypePackages();
        }

        @Override
        public final boolean test(Object object) {
            PackageInfo info = (PackageInfo) object;
            // A package in either the two-type or the three-type list is left out.
            return whiteList.contains(info.packageName) || protectedList.contains(info.packageName);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread, so both the package listing and the adapter construction
            // happen in the background.
            return new WhiteListAdapter(SysClearProcessWhiteListActivity.this, loader.listEnabled(this));
        }

        @Override
        protected final void onPostExecute(Object result) {
            WhiteListAdapter adapter = (WhiteListAdapter) result;
            ((ListView) findViewById(R.id.list)).setAdapter(adapter);
            setProgressShown(false);
        }
        
    }

    @Override
    protected final Intent getBackIntent() {
        // A cancelled AsyncTask does not call onPostExecute, so a load still running when the user
        // backs out never sets the adapter.
        whiteListTask.cancel(true);
        return null;
    }
}
