package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;
import com.galdevio.ui.ProgressBarDialog;
import com.lenovo.optimizer.R;

import java.util.ArrayList;

import galdevio.android.filesystem.StorageVolumes;
import galdevio.app.GaldevioActivity;

public final class InternalAppMovePage extends ActivityPanel {
    /**
     * Holds the list adapter, which stays null until the first LoadAppsTask finishes, so handlers
     * check for null before using it. Each reload swaps in a new adapter, and any checked state on
     * the old one is lost.
     */
    AppMoveAdapter adapter = null;
    /**
     * Gets onPackageRemoved for each app moved off this tab and onSelectionReset after each batch.
     * Calls to it are posted through listenerHandler.
     */
    private MoveListener listener;
    GaldevioActivity activity;
    private StorageTextFactory viewFactory;
    /**
     * Shows either the formatted total size of the checked apps or, when that total is 0, the
     * number of apps in the list. It is only shown on the branch that wires the Move button.
     */
    TextSwitcher sizeSwitcher = null;
    /**
     * Running sum, in bytes, of the sizes of the checked apps. Item clicks, select-all, adjustSize
     * and each successful move change it. Every writer then refreshes sizeSwitcher.
     */
    Long totalSize;
    /**
     * Set by the progress dialog's cancel button. MoveObserver reads it only after the current
     * move reports back, so one move in flight always finishes. Message 3 clears it again.
     */
    boolean isCancelled = false;
    /**
     * One observer instance is passed to every movePackage call, so each callback can start the
     * next move in the batch.
     */
    MoveObserver moveObserver = new MoveObserver();
    /**
     * Snapshot of the checked apps in adapter order, taken when a batch starts. progress indexes
     * into it. It is created only on the branch that wires the Move button.
     */
    ArrayList<AppItem> pendingApps;
    ProgressBarDialog progressDialog;
    private ProgressBarDialog cancelDialog;
    /**
     * Number of moves finished in the current batch, which is also the index in pendingApps of the
     * app being moved. The value -1 marks a failed or unstartable move, and progressHandler then
     * only closes the dialog.
     */
    int progress;
    /**
     * Checks progress each time a message arrives, whatever its what value, and either finishes
     * the batch, closes the dialog after a failure, or does nothing while moves remain.
     */
    Handler progressHandler;
    /**
     * Dispatches on what: 0 removes a moved app and informs the listener, 1 resets the other tab's
     * selection, 2 shows the canceling dialog, 3 closes it, 5 shows a failure dialog.
     */
    Handler listenerHandler;
    /**
     * Number of checked apps, captured when the Move button is pressed. progressHandler compares
     * progress against it to decide when the batch is done.
     */
    int selectCount = 0;

    /**
     * Runs after the user confirms moving a selection that contains unmovable apps. Its body mirrors
     * the Move button's handler, so a change to either sequence has to be made in both.
     */
    final class ForceMoveListener implements DialogInterface.OnClickListener {
        ForceMoveListener() {
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The confirmation dialog is closed before the progress dialog opens, so the two never
            // overlap.
            dialog.cancel();
            if (InternalAppMovePage.this.getSelectedCount() > 0) {
                InternalAppMovePage.this.progressDialog = new ProgressBarDialog(InternalAppMovePage.this.activity);
                InternalAppMovePage.this.progressDialog.show();
                InternalAppMovePage.this.progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                InternalAppMovePage.this.progressDialog.setTitle(R.string.appmgr_app_move_dialog_title);
                // With max equal to the number of checked apps, each successful move advances the
                // bar one step.
                InternalAppMovePage.this.progressDialog.setMax(InternalAppMovePage.this.getSelectedCount());
                InternalAppMovePage.this.progress = 0;
                InternalAppMovePage.this.progressDialog.setProgress(InternalAppMovePage.this.progress);
                InternalAppMovePage.this.progressDialog.setCancelable(false);
                // Together with setCancelable(false), KEYCODE_HOME is consumed so it cannot close the
                // dialog; other keys keep their default handling.
                InternalAppMovePage.this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Logger.logInfo("AppMgrInternalPage", "++++++++++++keyCode = " + keyCode);
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_HOME:
                                Logger.logInfo("AppMgrInternalPage", "KEYCODE_BACK");
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                RootChecker checker = new RootChecker(InternalAppMovePage.this.getContext());
                // The cancel button is added only for batches of two or more, so a single move
                // always runs to its result.
                if (InternalAppMovePage.this.getSelectedCount() > 1) {
                    InternalAppMovePage.this.progressDialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Cancelling does not stop the move in flight. It dismisses the
                            // progress dialog and shows the canceling dialog, and MoveObserver
                            // acts on the flag once that move reports back.
                            InternalAppMovePage.this.isCancelled = true;
                            InternalAppMovePage.this.progressDialog.dismiss();
                            InternalAppMovePage.this.listenerHandler.sendEmptyMessage(2);
                        }
                    });
                }
                // pendingApps is rebuilt in adapter order, so the first checked item found by the
                // loop below is pendingApps.get(0). That keeps progress 0 and the observer's
                // indexing in step.
                InternalAppMovePage.this.pendingApps.clear();
                for (int index = 0; index < InternalAppMovePage.this.adapter.getCount(); index++) {
                    if (InternalAppMovePage.this.adapter.getItem(index).isChecked()) {
                        InternalAppMovePage.this.pendingApps.add(InternalAppMovePage.this.adapter.getItem(index));
                    }
                }
                // Starts only the first move, then breaks. For example, with checked items at
                // positions 2, 5 and 7, it skips 0 and 1 and moves 2. MoveObserver then starts
                // pendingApps[1] (position 5) and pendingApps[2] (position 7) as each earlier move
                // succeeds.
                int i = 0;
                while (true) {
                    if (i < InternalAppMovePage.this.adapter.getCount()) {
                        if (InternalAppMovePage.this.adapter.getItem(i).isChecked()) {
                            InternalAppMovePage.this.progressDialog.setMessage(InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_dialog_title) + "\" " + InternalAppMovePage.this.adapter.getItem(i).getLabel() + "\" ");
                            try {
                                Logger.logInfo("AppMgrInternalPage", "moveApkProgressDialog  movePackage: " + InternalAppMovePage.this.pendingApps.get(InternalAppMovePage.this.progress).getPackageName());
                                checker.movePackage(InternalAppMovePage.this.adapter.getItem(i).getPackageName(), InternalAppMovePage.this.moveObserver, PackageManager.MOVE_EXTERNAL_MEDIA);
                                break;
                            } catch (OptimizerException e) {
                                e.printStackTrace();
                                // A move that cannot be started ends the batch. progress becomes
                                // -1, and the delayed message makes progressHandler close the
                                // dialog.
                                InternalAppMovePage.this.progress = -1;
                                Logger.logInfo("AppMgrInternalPage", "RootPermissionException -1  2");
                                InternalAppMovePage.this.progressHandler.sendEmptyMessageDelayed(0, 100L);
                                return;
                            }
                        } else {
                            i++;
                        }
                    } else {
                        break;
                    }
                }
                // Reached once the first move has started. With progress 0 and selectCount at
                // least 1, progressHandler finds nothing to finish yet, and completion waits for
                // MoveObserver.
                InternalAppMovePage.this.progressHandler.sendEmptyMessage(0);
                return;
            }
            // Reached when nothing is checked, or when there is no adapter, because
            // getSelectedCount then returns -1.
            new CustomToast(InternalAppMovePage.this.getContext(), R.string.appmgr_app_move_no_target, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The two calls a move screen makes on a tab: add an app that was moved into it, and clear its
     * checked state.
     */
    public interface MoveTarget {
        void addPackage(AppItem item);

        void clearSelection();
    }

    /**
     * The screen that holds both move tabs: an app moved off one tab goes to the other, and the
     * other tab's selection is reset after a batch.
     */
    public interface MoveListener extends AppMoveSdcardPage.MoveCallback {
        void onItemRemoved(AppItem item);

        /**
         * Sent through listenerHandler message 1, after a batch completes or after a cancel
         * finishes.
         */
        void onSelectionReset();
    }

    /**
     * The view factory is set here, so the TextSwitcher builds its two TextViews in the highlight
     * colour before any text is set on it.
     */
    public InternalAppMovePage(GaldevioActivity activity, MoveListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.viewFactory = new StorageTextFactory(this.activity);
        // sizeSwitcher is still null from its field initializer at this point, so the lookup and
        // setFactory run once per page.
        if (this.sizeSwitcher == null) {
            this.sizeSwitcher = (TextSwitcher) findContentView(R.id.info_internal_storage);
            sizeSwitcher.setFactory(this.viewFactory);
        }
    }

    @Override
    public final void init() {
        // The layout is inflated before loadApps, because onPostExecute looks up the list, buttons
        // and summary views in it.
        inflateContent(R.layout.appmgr_page_app_move_fragment);
        this.totalSize = 0L;
        showProgress(true);
        Logger.logInfo("AppMgrInternalPage", " onCreatePage initView()");
        loadApps();
        // Both handlers are created in init after the load has been started. They are used only by
        // the Move flow, which onPostExecute wires up.
        progressHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The batch is done once progress reaches selectCount. For example, with three
                // apps selected, the third success raises progress to 3, and the next delayed
                // message dismisses the dialog, shows a toast with the count, reloads the list and
                // resets the other tab.
                if (InternalAppMovePage.this.progress >= InternalAppMovePage.this.selectCount) {
                    InternalAppMovePage.this.progressDialog.dismiss();
                    CustomToast toast = new CustomToast(InternalAppMovePage.this.getContext(), InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_dialog_result_toast_to_sdcard, InternalAppMovePage.this.selectCount), Toast.LENGTH_SHORT);
                    toast.show();
                    Logger.logDebug("AppMgrInternalPage", "mProgress >= mSelectCount initView() ; mProgress = " + InternalAppMovePage.this.progress + "; mSelectCount= " + InternalAppMovePage.this.selectCount);
                    InternalAppMovePage.this.loadApps();
                    InternalAppMovePage.this.listenerHandler.sendEmptyMessage(1);
                    InternalAppMovePage.this.totalSize = 0L;
                    InternalAppMovePage.this.sizeSwitcher.setText(Formatter.formatFileSize(InternalAppMovePage.this.getContext(), InternalAppMovePage.this.totalSize.longValue()));
                    // totalSize was just set to 0, so this branch always runs and replaces the
                    // formatted size with the count from the adapter still in place. The reload
                    // started above runs in the background.
                    if (InternalAppMovePage.this.totalSize.longValue() == 0) {
                        InternalAppMovePage.this.sizeSwitcher.setText(String.valueOf(InternalAppMovePage.this.adapter.getCount()));
                    }
                } else if (InternalAppMovePage.this.progress == -1) {
                    InternalAppMovePage.this.progressDialog.dismiss();
                }
            }
        };
        listenerHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    // One app was moved. Its size is subtracted and it is removed from the list.
                    // For example, with 10 MB and 20 MB checked, totalSize drops from 30 MB to 20
                    // MB. The listener is told afterwards, so the other tab can add the app.
                    case 0:
                        AppItem info = (AppItem) msg.obj;
                        if (InternalAppMovePage.this.pendingApps != null && InternalAppMovePage.this.adapter != null) {
                            InternalAppMovePage.this.totalSize = Long.valueOf(InternalAppMovePage.this.totalSize.longValue() - info.getSize());
                            InternalAppMovePage.this.adapter.remove(info);
                            InternalAppMovePage.this.sizeSwitcher.setText(Formatter.formatFileSize(InternalAppMovePage.this.getContext(), InternalAppMovePage.this.totalSize.longValue()));
                            if (InternalAppMovePage.this.totalSize.longValue() == 0) {
                                InternalAppMovePage.this.sizeSwitcher.setText(String.valueOf(InternalAppMovePage.this.adapter.getCount()));
                            }
                            InternalAppMovePage.this.adapter.notifyDataSetChanged();
                            InternalAppMovePage.this.updateSummary();
                        }
                        InternalAppMovePage.this.listener.onPackageRemoved((AppItem) msg.obj);
                        return;
                    case 1:
                        InternalAppMovePage.this.listener.onSelectionReset();
                        return;
                    // Shows a non-cancelable dialog with counters hidden and the bar full at 1 of
                    // 1. It stays up until MoveObserver sends message 3 for the move that was in
                    // flight.
                    case 2:
                        Logger.logInfo("AppMgrInternalPage", "mListenerHandler.sendEmptyMessage(MSG_SHOW_CANCEL_DIALOG) ");
                        InternalAppMovePage.this.cancelDialog = new ProgressBarDialog(InternalAppMovePage.this.activity);
                        InternalAppMovePage.this.cancelDialog.show();
                        InternalAppMovePage.this.cancelDialog.hideCounters();
                        InternalAppMovePage.this.cancelDialog.setTitle(R.string.appmgr_dialog_canceling_title);
                        InternalAppMovePage.this.cancelDialog.setMax(1);
                        InternalAppMovePage.this.cancelDialog.showCancelMessage();
                        InternalAppMovePage.this.cancelDialog.setProgress(1);
                        InternalAppMovePage.this.cancelDialog.setCancelable(false);
                        return;
                    // Closes the canceling dialog, clears isCancelled so the next batch starts
                    // clean, and resets the other tab's selection. The toast uses msg.obj, the
                    // progress value at the time MoveObserver sent it. It is shown only when
                    // progress is below selectCount.
                    case 3:
                        Logger.logInfo("AppMgrInternalPage", "mListenerHandler.sendEmptyMessage(MSG_REMOVE_CANCEL_DIALOG) toast = " + (InternalAppMovePage.this.progress < InternalAppMovePage.this.selectCount));
                        InternalAppMovePage.this.cancelDialog.setProgress(1);
                        InternalAppMovePage.this.cancelDialog.dismiss();
                        InternalAppMovePage.this.isCancelled = false;
                        InternalAppMovePage.this.listenerHandler.sendEmptyMessage(1);
                        if (InternalAppMovePage.this.progress < InternalAppMovePage.this.selectCount) {
                            CustomToast toast = new CustomToast(InternalAppMovePage.this.getContext(), InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_dialog_result_toast_to_sdcard, msg.obj), Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        return;
                    // Message 4 and unknown codes are ignored.
                    case 4:
                    default:
                        return;
                    // msg.obj carries the app label and arg1 the result code from MoveObserver.
                    // Known PackageManager failure codes, and the literal -4, each get their own
                    // explanation string.
                    case 5:
                        String label = (String) msg.obj;
                        String message = null;
                        int resultCode = msg.arg1;
                        switch (resultCode) {
                            case PackageManager.MOVE_FAILED_INVALID_LOCATION:
                                message = String.valueOf(label) + InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_failed_title) + "\n" + InternalAppMovePage.this.getActivityResources().getString(R.string.invalid_location);
                                break;
                            case -4:
                                message = String.valueOf(label) + InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_failed_title) + "\n" + InternalAppMovePage.this.getActivityResources().getString(R.string.app_forward_locked);
                                break;
                            case PackageManager.MOVE_FAILED_SYSTEM_PACKAGE:
                                message = String.valueOf(label) + InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_failed_title) + "\n" + InternalAppMovePage.this.getActivityResources().getString(R.string.system_package);
                                break;
                            case PackageManager.MOVE_FAILED_DOESNT_EXIST:
                                message = String.valueOf(label) + InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_failed_title) + "\n" + InternalAppMovePage.this.getActivityResources().getString(R.string.does_not_exist);
                                break;
                            case PackageManager.MOVE_FAILED_INSUFFICIENT_STORAGE:
                                message = String.valueOf(label) + InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_failed_title) + "\n" + InternalAppMovePage.this.getActivityResources().getString(R.string.insufficient_storage);
                                break;
                            default:
                                // An unlisted result code is shown as the raw number after the
                                // failure title.
                                message = String.valueOf(label) + InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_failed_title) + "\n" + resultCode;
                                break;
                        }
                        new FactoryDialog.Builder(InternalAppMovePage.this.activity).setTitle(R.string.appmgr_app_move_failed_title).setMessage(message).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create().show();
                        return;
                }
            }
        };
    }

    /**
     * Reloads the list only when the page becomes selected and isRooted() returns false. Otherwise
     * the list loaded earlier stays.
     */
    @Override
    public final void setLoading(boolean isSelected) {
        if (isSelected && !isRooted()) {
            Logger.logDebug("AppMgrInternalPage", "onPageSelectedChanged initView()");
            loadApps();
        }
    }

    /**
     * Each call starts a fresh task. The adapter it builds replaces the current one when it
     * finishes, so checked state does not survive a reload.
     */
    private void loadApps() {
        LoadAppsTask loadAppsTask = new LoadAppsTask();
        loadAppsTask.execute(new Void[0]);
    }

    /**
     * Builds the adapter off the UI thread, then wires the list, the size display and the Move
     * button on the UI thread. It passes itself to PackageLister.listEnabled as the Filter, so
     * test decides per package.
     */
    final class LoadAppsTask extends AsyncTask implements Filter {
        private PackageLister loader = new PackageLister(InternalAppMovePage.this.getContext());
        /**
         * Each load gets its own SelectAllController, handed to the new adapter. Its constructor
         * installs a fresh touch listener on the same select-all CheckBox.
         */
        private SelectAllController selectAllController = new SelectAllController();

        private LoadAppsTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            return new AppMoveAdapter(InternalAppMovePage.this.getContext(), this.loader.listEnabled(this), this.selectAllController);
        }

        /**
         * Returns true for the package name checked first in every mode. With moving enabled it
         * also returns true for apps with FLAG_EXTERNAL_STORAGE set or that are not user apps; otherwise
         * for apps with that bit set or that cannot move to the SD card.
         */
        @Override
        public final boolean test(Object testObject) {
            // The cast assumes PackageLister passes PackageInfo objects to test.
            PackageInfo info = (PackageInfo) testObject;
            if (info.packageName.equals("com.lenovo.optimizer")) {
                return true;
            }
            if (!InternalAppMovePage.this.isRooted()) {
                return (ApplicationInfo.FLAG_EXTERNAL_STORAGE & info.applicationInfo.flags) != 0 || AppInstallHelper.isUnmovable(info.applicationInfo);
            } else if ((ApplicationInfo.FLAG_EXTERNAL_STORAGE & info.applicationInfo.flags) != 0 || !AppInstallHelper.isUserApp(info.applicationInfo)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread, so the adapter swap and all view changes happen there.
            AppMoveAdapter loadResult = (AppMoveAdapter) result;
            ListView listview = (ListView) InternalAppMovePage.this.findContentView(R.id.list);
            listview.setAdapter(loadResult);
            InternalAppMovePage.this.adapter = loadResult;
            TextView appNumber = (TextView) InternalAppMovePage.this.findContentView(R.id.system_app_summary);
            Animation in = AnimationUtils.loadAnimation(InternalAppMovePage.this.activity, R.anim.slide_in_up);
            Animation out = AnimationUtils.loadAnimation(InternalAppMovePage.this.activity, R.anim.slide_out_down);
            InternalAppMovePage.this.sizeSwitcher.setInAnimation(in);
            InternalAppMovePage.this.sizeSwitcher.setOutAnimation(out);
            // The new adapter starts the total at 0. The branch below then adds the checked items
            // back.
            InternalAppMovePage.this.totalSize = 0L;
            InternalAppMovePage.this.sizeSwitcher.setText(String.valueOf(InternalAppMovePage.this.adapter.getCount()));
            String packageSize = InternalAppMovePage.this.getContext().getString(R.string.appmgr_system_free_storage_internal, StorageVolumes.getDataStorage().getStats().formatFreeSize(InternalAppMovePage.this.getContext()));
            HighlightText hlt = new HighlightText(packageSize);
            hlt.highlight(InternalAppMovePage.this.getActivityResources().getColor(R.color.highlight), 7, packageSize.length());
            appNumber.setText(hlt.build());
            View title_layout = InternalAppMovePage.this.findContentView(R.id.app_summary_title);
            View btn_layout = InternalAppMovePage.this.findContentView(R.id.bottom_area);
            View list_empty_layout = InternalAppMovePage.this.findContentView(R.id.list_empty_view);
            listview.setVisibility(View.VISIBLE);
            title_layout.setVisibility(View.VISIBLE);
            btn_layout.setVisibility(View.VISIBLE);
            list_empty_layout.setVisibility(View.GONE);
            // Toggles one item and moves its size into or out of the total. For example, with 5 MB
            // and 3 MB checked the total is 8 MB. Unchecking the 5 MB app gives 3 MB, and
            // unchecking the other gives 0, so the count is shown instead.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
                    InternalAppMovePage.this.adapter.toggleChecked(position);
                    LoadAppsTask.this.selectAllController.syncCheckbox();
                    if (InternalAppMovePage.this.adapter.getItem(position).isChecked()) {
                        InternalAppMovePage.this.totalSize = Long.valueOf(InternalAppMovePage.this.totalSize.longValue() + InternalAppMovePage.this.adapter.getItem(position).getSize());
                    } else {
                        InternalAppMovePage.this.totalSize = Long.valueOf(InternalAppMovePage.this.totalSize.longValue() - InternalAppMovePage.this.adapter.getItem(position).getSize());
                    }
                    InternalAppMovePage.this.sizeSwitcher.setText(Formatter.formatFileSize(InternalAppMovePage.this.getContext(), InternalAppMovePage.this.totalSize.longValue()));
                    if (InternalAppMovePage.this.totalSize.longValue() == 0) {
                        InternalAppMovePage.this.sizeSwitcher.setText(String.valueOf(InternalAppMovePage.this.adapter.getCount()));
                    }
                }
            });
            // Only this branch creates pendingApps and wires the Move button. The other branch
            // hides the button area and the size display.
            if (InternalAppMovePage.this.isRooted()) {
                InternalAppMovePage.this.pendingApps = new ArrayList<>();
                InternalAppMovePage.this.sizeSwitcher.setVisibility(View.VISIBLE);
                // Sum the sizes of the checked apps ahead of the first unmovable app
                if (InternalAppMovePage.this.adapter != null && !InternalAppMovePage.this.adapter.isEmpty()) {
                    // For example, with A checked at 4 MB, B unmovable and C checked at 6 MB, the
                    // loop stops at B, and the display shows 4 MB.
                    for (int index = 0; index < InternalAppMovePage.this.adapter.getCount() && !InternalAppMovePage.this.adapter.getItem(index).isUnmovable(); index++) {
                        if (InternalAppMovePage.this.adapter.getItem(index).isChecked()) {
                            InternalAppMovePage.this.totalSize = Long.valueOf(InternalAppMovePage.this.totalSize.longValue() + InternalAppMovePage.this.adapter.getItem(index).getSize());
                        }
                    }
                    InternalAppMovePage.this.sizeSwitcher.setText(Formatter.formatFileSize(InternalAppMovePage.this.getContext(), InternalAppMovePage.this.totalSize.longValue()));
                }
                Button move = (Button) InternalAppMovePage.this.findContentView(R.id.btn_move);
                move.setText(R.string.appmgr_app_move_button_to_sdcard);
                move.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // selectCount is captured here, before the unmovable-app check, so
                        // ForceMoveListener relies on this value when the confirmation path is
                        // taken.
                        InternalAppMovePage.this.selectCount = InternalAppMovePage.this.getSelectedCount();
                        // Searches for a checked app marked unmovable. The first one found is
                        // enough to require confirmation.
                        boolean hasUnmovable = false;
                        if (InternalAppMovePage.this.adapter != null) {
                            int index = 0;
                            while (true) {
                                if (index >= InternalAppMovePage.this.adapter.getCount()) {
                                    break;
                                } else if (InternalAppMovePage.this.adapter.getItem(index).isChecked() && InternalAppMovePage.this.adapter.getItem(index).isUnmovable()) {
                                    hasUnmovable = true;
                                    break;
                                } else {
                                    index++;
                                }
                            }
                        }
                        // Any checked unmovable app routes through a confirmation dialog first;
                        // ForceMoveListener then runs the same move sequence as the code below.
                        if (hasUnmovable) {
                            FactoryDialog.Builder builder = new FactoryDialog.Builder(InternalAppMovePage.this.activity);
                            builder.setTitle(R.string.appmgr_dialog_canceling_title).setMessageResource(R.string.appmgr_app_move_force_move_hints).setPositiveButton(R.string.appmgr_app_move_warning_dialog_btn_confirm, InternalAppMovePage.this.new ForceMoveListener()).setNegativeButton(R.string.appmgr_app_move_warning_dialog_btn_concel, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                            return;
                        }
                        if (InternalAppMovePage.this.getSelectedCount() > 0) {
                            InternalAppMovePage.this.progressDialog = new ProgressBarDialog(InternalAppMovePage.this.activity);
                            InternalAppMovePage.this.progressDialog.show();
                            InternalAppMovePage.this.progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                            InternalAppMovePage.this.progressDialog.setTitle(R.string.appmgr_app_move_dialog_title);
                            InternalAppMovePage.this.progressDialog.setMax(InternalAppMovePage.this.getSelectedCount());
                            InternalAppMovePage.this.progress = 0;
                            InternalAppMovePage.this.progressDialog.setProgress(InternalAppMovePage.this.progress);
                            InternalAppMovePage.this.progressDialog.setCancelable(false);
                            InternalAppMovePage.this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    Logger.logInfo("AppMgrInternalPage", "++++++++++++keyCode = " + keyCode);
                                    switch (keyCode) {
                                        case KeyEvent.KEYCODE_HOME:
                                            Logger.logInfo("AppMgrInternalPage", "KEYCODE_BACK");
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });
                            RootChecker checker = new RootChecker(InternalAppMovePage.this.getContext());
                            if (InternalAppMovePage.this.getSelectedCount() > 1) {
                                InternalAppMovePage.this.progressDialog.setCancelListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View v) {
                                        InternalAppMovePage.this.isCancelled = true;
                                        InternalAppMovePage.this.progressDialog.dismiss();
                                        InternalAppMovePage.this.listenerHandler.sendEmptyMessage(2);
                                    }
                                });
                            }
                            InternalAppMovePage.this.pendingApps.clear();
                            for (int index = 0; index < InternalAppMovePage.this.adapter.getCount(); index++) {
                                if (InternalAppMovePage.this.adapter.getItem(index).isChecked()) {
                                    InternalAppMovePage.this.pendingApps.add(InternalAppMovePage.this.adapter.getItem(index));
                                }
                            }
                            // As in ForceMoveListener, only the first checked app is moved here,
                            // and MoveObserver chains the rest.
                            int i = 0;
                            while (true) {
                                if (i < InternalAppMovePage.this.adapter.getCount()) {
                                    if (InternalAppMovePage.this.adapter.getItem(i).isChecked()) {
                                        InternalAppMovePage.this.progressDialog.setMessage(InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_dialog_title) + "\" " + InternalAppMovePage.this.adapter.getItem(i).getLabel() + "\" ");
                                        try {
                                            Logger.logInfo("AppMgrInternalPage", "moveApkProgressDialog  movePackage: " + InternalAppMovePage.this.pendingApps.get(InternalAppMovePage.this.progress).getPackageName());
                                            checker.movePackage(InternalAppMovePage.this.adapter.getItem(i).getPackageName(), InternalAppMovePage.this.moveObserver, PackageManager.MOVE_EXTERNAL_MEDIA);
                                            break;
                                        } catch (OptimizerException e) {
                                            e.printStackTrace();
                                            InternalAppMovePage.this.progress = -1;
                                            Logger.logInfo("AppMgrInternalPage", "RootPermissionException -1  2");
                                            InternalAppMovePage.this.progressHandler.sendEmptyMessageDelayed(0, 100L);
                                            return;
                                        }
                                    } else {
                                        i++;
                                    }
                                } else {
                                    break;
                                }
                            }
                            InternalAppMovePage.this.progressHandler.sendEmptyMessage(0);
                            return;
                        }
                        new CustomToast(InternalAppMovePage.this.getContext(), R.string.appmgr_app_move_no_target, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                btn_layout.setVisibility(View.GONE);
                InternalAppMovePage.this.sizeSwitcher.setVisibility(View.GONE);
            }
            // Runs after the views were made visible above, so an empty result ends with only the
            // empty view showing.
            if (loadResult.getCount() == 0) {
                InternalAppMovePage.this.showEmptyView();
            }
            // Matches the select-all box to the new adapter. For example, a list loaded with
            // everything checked shows it ticked.
            this.selectAllController.syncCheckbox();
            InternalAppMovePage.this.showProgress(false);
        }
    }

    /**
     * Connects the select-all CheckBox to the adapter. The adapter gets this instance at
     * construction, and the methods here keep totalSize, the size display and the list in step
     * when called.
     */
    public final class SelectAllController implements View.OnClickListener {
        private CheckBox checkBox = (CheckBox) InternalAppMovePage.this.findContentView(R.id.checkbox_select_all);

        public SelectAllController() {
            this.checkBox.setOnTouchListener(new View.OnTouchListener() {
                private boolean touching = false;

                // Acts on ACTION_UP only and returns true for it, so the CheckBox's own
                // click toggle does not also run and flip the state back. Other actions return
                // false and keep the default handling. The touching flag guards against re-entry
                // while checkAll updates the list.
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    boolean isChecked;
                    boolean handled = true;
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!this.touching && InternalAppMovePage.this.adapter != null) {
                            this.touching = true;
                            if (!SelectAllController.this.checkBox.isChecked()) {
                                isChecked = true;
                            } else {
                                isChecked = false;
                            }
                            // The box is set by hand, since returning true for ACTION_UP keeps the
                            // CheckBox from toggling itself.
                            SelectAllController.this.checkBox.setChecked(isChecked);
                            InternalAppMovePage.this.adapter.checkAll(isChecked);
                            this.touching = false;
                            if (isChecked) {
                                // Checking all takes the adapter's own total. Unchecking all sets
                                // 0, and the check below then shows the app count.
                                InternalAppMovePage.this.totalSize = InternalAppMovePage.this.adapter.getTotalSize();
                                InternalAppMovePage.this.sizeSwitcher.setText(Formatter.formatFileSize(InternalAppMovePage.this.getContext(), InternalAppMovePage.this.totalSize.longValue()));
                            } else {
                                InternalAppMovePage.this.totalSize = 0L;
                                InternalAppMovePage.this.sizeSwitcher.setText(Formatter.formatFileSize(InternalAppMovePage.this.getContext(), 0L));
                            }
                            if (InternalAppMovePage.this.totalSize.longValue() == 0) {
                                InternalAppMovePage.this.sizeSwitcher.setText(String.valueOf(InternalAppMovePage.this.adapter.getCount()));
                            }
                        }
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });
        }

        @Override
        public final void onClick(View view) {
            syncCheckbox();
        }

        /**
         * Ticks the box exactly when the adapter reports every item checked. It does nothing
         * before the first load.
         */
        public final void syncCheckbox() {
            if (InternalAppMovePage.this.adapter != null) {
                this.checkBox.setChecked(InternalAppMovePage.this.adapter.isAllChecked());
            }
        }

        /**
         * Adds or subtracts one size and refreshes the display. For example, a total of 8 MB with
         * isAdd false and 3 MB gives 5 MB. When the total reaches 0, the display shows the count
         * instead.
         */
        public final void adjustSize(boolean isAdd, Long size) {
            if (InternalAppMovePage.this.adapter != null) {
                if (isAdd) {
                    InternalAppMovePage.this.totalSize = Long.valueOf(InternalAppMovePage.this.totalSize.longValue() + size.longValue());
                } else {
                    InternalAppMovePage.this.totalSize = Long.valueOf(InternalAppMovePage.this.totalSize.longValue() - size.longValue());
                }
                InternalAppMovePage.this.sizeSwitcher.setText(Formatter.formatFileSize(InternalAppMovePage.this.getContext(), InternalAppMovePage.this.totalSize.longValue()));
                if (InternalAppMovePage.this.totalSize.longValue() == 0) {
                    InternalAppMovePage.this.sizeSwitcher.setText(String.valueOf(InternalAppMovePage.this.adapter.getCount()));
                }
            }
        }

        /**
         * Removes an item and refreshes the summary. Once no items remain, the page switches to
         * the empty view.
         */
        public final void removePackage(AppItem info) {
            if (InternalAppMovePage.this.adapter != null) {
                InternalAppMovePage.this.adapter.remove(info);
                InternalAppMovePage.this.updateSummary();
                if (InternalAppMovePage.this.adapter == null || InternalAppMovePage.this.adapter.getCount() == 0) {
                    InternalAppMovePage.this.showEmptyView();
                }
            }
        }
    }

    /**
     * Receives the result of each movePackage call and drives the batch. A result of 1 counts as
     * success, anything else as failure. Most follow-up work is sent to progressHandler and
     * listenerHandler.
     */
    private final class MoveObserver extends IPackageMoveObserver.Stub {
        private MoveObserver() {
        }

        @Override
        public final void packageMoved(String packageName, int result) throws RemoteException {
            Logger.logInfo("AppMgrInternalPage", "packageName: " + packageName + ", reslutCode: " + result + ", isCancel: " + InternalAppMovePage.this.isCancelled);
            if (result != 1) {
                // The failing index is saved before progress is overwritten with -1, because the
                // failure message needs that app's label from pendingApps.
                int failedIndex = InternalAppMovePage.this.progress;
                InternalAppMovePage.this.progress = -1;
                Logger.logInfo("AppMgrInternalPage", "mProgress = -1  1");
                InternalAppMovePage.this.progressHandler.sendEmptyMessageDelayed(0, 100L);
                // After a cancel, a failure ends with message 3 instead of the failure dialog.
                if (InternalAppMovePage.this.isCancelled) {
                    Message cancelMsg = new Message();
                    cancelMsg.obj = Integer.valueOf(InternalAppMovePage.this.progress);
                    cancelMsg.what = 3;
                    InternalAppMovePage.this.listenerHandler.sendMessage(cancelMsg);
                    return;
                }
                Message failureMsg = new Message();
                failureMsg.obj = InternalAppMovePage.this.pendingApps.get(failedIndex).getLabel();
                failureMsg.arg1 = result;
                failureMsg.what = 5;
                if (InternalAppMovePage.this.listenerHandler != null) {
                    InternalAppMovePage.this.listenerHandler.sendMessage(failureMsg);
                    return;
                }
                return;
            }
            // For example, the first success raises progress from 0 to 1. The delayed message lets
            // progressHandler check for completion, and message 0 carries pendingApps[0], the app
            // that just moved.
            InternalAppMovePage.this.progress++;
            InternalAppMovePage.this.progressDialog.updateProgress(InternalAppMovePage.this.progress);
            InternalAppMovePage.this.progressHandler.sendEmptyMessageDelayed(0, 100L);
            if (InternalAppMovePage.this.listener != null) {
                Message m = new Message();
                m.obj = InternalAppMovePage.this.pendingApps.get(InternalAppMovePage.this.progress - 1);
                m.what = 0;
                if (InternalAppMovePage.this.listenerHandler != null) {
                    InternalAppMovePage.this.listenerHandler.sendMessage(m);
                }
            }
            // The cancel flag is checked after the finished app has been reported, so that app
            // still leaves this tab before the batch stops.
            if (InternalAppMovePage.this.isCancelled) {
                Message cancelMsg = new Message();
                cancelMsg.obj = Integer.valueOf(InternalAppMovePage.this.progress);
                cancelMsg.what = 3;
                InternalAppMovePage.this.listenerHandler.sendMessage(cancelMsg);
                return;
            } else if (InternalAppMovePage.this.progress < InternalAppMovePage.this.pendingApps.size()) {
                RootChecker checker = new RootChecker(InternalAppMovePage.this.getContext());
                InternalAppMovePage.this.progressDialog.setCurrentAppName(InternalAppMovePage.this.getActivityResources().getString(R.string.appmgr_app_move_dialog_title) + "\" " + InternalAppMovePage.this.pendingApps.get(InternalAppMovePage.this.progress).getLabel() + "\" ");
                try {
                    Logger.logInfo("AppMgrInternalPage", "MoveToSdcardTaskObserver  movePackage: " + InternalAppMovePage.this.pendingApps.get(InternalAppMovePage.this.progress).getPackageName());
                    checker.movePackage(InternalAppMovePage.this.pendingApps.get(InternalAppMovePage.this.progress).getPackageName(), InternalAppMovePage.this.moveObserver, PackageManager.MOVE_EXTERNAL_MEDIA);
                    return;
                } catch (OptimizerException e) {
                    e.printStackTrace();
                    // As when the first move cannot start: -1 lets the delayed check close the
                    // dialog.
                    InternalAppMovePage.this.progress = -1;
                    InternalAppMovePage.this.progressHandler.sendEmptyMessageDelayed(0, 100L);
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * TextSwitcher calls makeView for each of its two children, so both show text the same way.
     */
    public final class StorageTextFactory implements ViewSwitcher.ViewFactory {
        private Context context;

        public StorageTextFactory(Context context) {
            this.context = context;
        }

        @Override
        public final View makeView() {
            TextView textview = new TextView(this.context);
            textview.setGravity(Gravity.TOP);
            textview.setTextColor(InternalAppMovePage.this.getActivityResources().getColor(R.color.highlight));
            return textview;
        }
    }

    /**
     * Counts the checked items. It returns -1 when no adapter is loaded, so the callers' "greater
     * than 0" and "greater than 1" checks both fail.
     */
    public final int getSelectedCount() {
        int count = 0;
        if (this.adapter == null) {
            return -1;
        }
        for (int i = 0; i < this.adapter.getCount(); i++) {
            if (this.adapter.getItem(i).isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Hides the title, list and button area and shows the empty layout. updateSummary and
     * removePackage switch to it when the list is empty.
     */
    private void showEmptyView() {
        View title_layout = findContentView(R.id.app_summary_title);
        View btn_layout = findContentView(R.id.bottom_area);
        View list_empty_layout = findContentView(R.id.list_empty_view);
        ListView listview = (ListView) findContentView(R.id.list);
        title_layout.setVisibility(View.GONE);
        listview.setVisibility(View.GONE);
        btn_layout.setVisibility(View.GONE);
        list_empty_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Expects a loaded adapter, since it is used without a null check. The total becomes 0, so the
     * display always ends on the app count.
     */
    public final void clearSelection() {
        this.adapter.checkAll(false);
        this.totalSize = 0L;
        this.sizeSwitcher.setText(Formatter.formatFileSize(getContext(), this.totalSize.longValue()));
        if (this.totalSize.longValue() == 0) {
            this.sizeSwitcher.setText(String.valueOf(this.adapter.getCount()));
        }
    }

    /**
     * Takes an app moved onto this tab from the other one. It needs a loaded adapter, and it
     * leaves totalSize unchanged.
     */
    public final void addPackage(AppItem info) {
        Logger.logInfo("AppMgrInternalPage", "OnPackageMoveToInternal item " + info.getLabel());
        this.adapter.addItem(info);
        this.adapter.notifyDataSetChanged();
        updateSummary();
    }

    /**
     * Switches between the list and the empty view by item count, then rebuilds the free-space
     * line from the data storage stats. The text is highlighted from index 7 to its end, the same
     * way onPostExecute does it.
     */
    private void updateSummary() {
        View title_layout = findContentView(R.id.app_summary_title);
        View btn_layout = findContentView(R.id.bottom_area);
        View list_empty_layout = findContentView(R.id.list_empty_view);
        ListView listview = (ListView) findContentView(R.id.list);
        if (this.adapter.getCount() > 0) {
            list_empty_layout.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);
            title_layout.setVisibility(View.VISIBLE);
            btn_layout.setVisibility(View.VISIBLE);
        } else {
            showEmptyView();
        }
        TextView appNumber = (TextView) findContentView(R.id.system_app_summary);
        String packageSize = getContext().getString(R.string.appmgr_system_free_storage_internal, StorageVolumes.getDataStorage().getStats().formatFreeSize(getContext()));
        Logger.logInfo("AppMgrInternalPage", "updateTabListInfo DeviceDisk  getDiskSize() " + StorageVolumes.getDataStorage().getStats().formatFreeSize(getContext()));
        HighlightText hlt = new HighlightText(packageSize);
        hlt.highlight(getActivityResources().getColor(R.color.highlight), 7, packageSize.length());
        appNumber.setText(hlt.build());
    }
}
