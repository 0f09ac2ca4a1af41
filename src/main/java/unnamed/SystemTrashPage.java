/*
 * A panel that lists five system junk categories, drives a SysClearAdapter scan and clean, and
 * keeps a bottom bar in step with them. The left text shows scan progress or a count, and the
 * right TextSwitcher shows a size. TrashItemAdapter binds each row by position to the icon and
 * name arrays and reports scanned directories and scan or clean completion to updateSummary. After
 * a clean it also shows a toast with the cleaned count and size. setupViews builds a new adapter
 * and starts its scan; init calls it, and so does setLoading when the panel is selected and the
 * bar is unset or hasSelection is true.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.lenovo.optimizer.R;

import java.io.File;

import galdevio.android.filesystem.JunkFile;
import galdevio.android.filesystem.JunkGroup;
import galdevio.app.GaldevioActivity;

/**
 * 系统垃圾清理主界面
 */
public final class SystemTrashPage extends ActivityPanel implements ViewSwitcher.ViewFactory {

    // UI控件
    private TextView leftText;
    /**
     * A child count of 0 on this switcher means the bottom bar has not been set up yet; setupViews
     * and setLoading both test it.
     */
    private TextSwitcher rightText;

    /**
     * 类别图标
     */
    private final int[] categoryIcons = new int[] {
            R.drawable.sysclear_ic_temp,
            R.drawable.sysclear_ic_thumbnail,
            R.drawable.sysclear_ic_log,
            R.drawable.sysclear_ic_lost_dir,
            R.drawable.sysclear_ic_empty_dir
    };

    // 垃圾文件的显示列表
    private TrashItemAdapter listAdapter;

    /**
     * 类别名称
     */
    private final int[] categoryNames = new int[] {
            R.string.sysclear_cate_system_temp,
            R.string.sysclear_cate_thumbnail,
            R.string.sysclear_cate_log,
            R.string.sysclear_cate_lost_dir,
            R.string.sysclear_cate_empty_dir
    };

    /**
     * Chooses between the cleaned and the total figures in updateSummary; it is reset to false
     * whenever the list or its checks change.
     */
    private boolean hasSelection;

    private final class TrashItemAdapter extends SysClearAdapter {
        public TrashItemAdapter(Context context) {
            super(context);
        }

        /**
         * Refreshes the bar with totals once the scan reports it is done.
         */
        @Override
        public void onScanReset() {
            hasSelection = false;
            updateSummary(null);
        }

        /**
         * After the base class drops the cleaned rows, this hides the progress that the clear
         * button showed. It then resets the bar and shows a toast: the formatted cleaned count
         * followed by the cleaned size text.
         */
        @Override
        public void clearItems() {
            super.clearItems();
            showProgress(false);
            notifyDataSetChanged();

            hasSelection = false;
            updateSummary(null);

            String text = getActivityResources().getString(
                    R.string.sysclear_opti_cache_tip, listAdapter.getCleanFileCount())
                    + listAdapter.getCleanSizeText();
            new CustomToast(getActivity(), text,
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * position indexes categoryIcons and categoryNames, so row n always shows the nth
         * category.
         */
        @Override
        protected void bindView(View view, JunkGroup item, int position) {

            final ImageView typeIcon = (ImageView) view.findViewById(R.id.img_sysclear_system_type);
            TextView typeName = (TextView) view.findViewById(R.id.txt_sysclear_system_name);

            typeIcon.setImageResource(categoryIcons[position]);
            typeName.setText(getActivityResources().getString(categoryNames[position]));

            final TextView contentView = (TextView) view.findViewById(R.id.txt_sysclear_system_content);
            final CheckBox eventView = (CheckBox) view.findViewById(R.id.ckb_sysclear_system_checked);
            // The old listener is detached before setChecked, so rebinding a recycled view does
            // not fire it and change another group's check.
            eventView.setOnCheckedChangeListener(null);

            final CharSequence msg;
            // 显示扫描出来的状况
            if (item.getType() == JunkFile.JunkFileType.UNKNOWN) {
                msg = getActivityResources().getString(R.string.sysclear_trash_searching);
                eventView.setVisibility(View.INVISIBLE);
            } else {
                int fileCnt = item.getCount();
                if (fileCnt > 0) {
                    if (item.getType() == JunkFile.JunkFileType.EMPTY_DIR) {
                        String content = getActivityResources().getString(
                                R.string.sysclear_trash_empty_folder_num, fileCnt);
                        // 0个空文件夹
                        HighlightText ss = new HighlightText(content);
                        // The highlight starts at fixed character 6 of the formatted string and
                        // runs to its end.
                        ss.colorRange(getActivityResources().getColor(R.color.highlight),
                                6, content.length());
                        msg = ss.build();
                    } else {
                        String content = getActivityResources().getString(
                                R.string.sysclear_cate_file_num, fileCnt, Formatter.formatFileSize(getContext(),
                                        item.getTotalSize()));
                        // 307个文件，660.88MB
                        HighlightText ss = new HighlightText(content);
                        // pos is the comma's index, and the two highlighted ranges run from 4 to
                        // the comma and from three past it to two before the end. Example: a comma
                        // at 10 in a 20-char string gives ranges 4–10 and 13–18.
                        int pos = content.indexOf(getActivityResources()
                                .getString(R.string.comma));
                        // 用高亮颜色显示
                        ss.colorRange(getActivityResources().getColor(R.color.highlight),
                                4, pos).colorRange(getActivityResources().getColor(R.color.highlight),
                                        pos + 3, content.length() - 2);
                        msg = ss.build();
                    }
                    eventView.setVisibility(View.VISIBLE);
                    eventView.setChecked(item.isChecked());
                    eventView.setTag(item);
                    eventView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The group is read from the tag set just above, and only a real
                            // change updates the group and the bar.
                            final JunkGroup gp = (JunkGroup) buttonView.getTag();
                            if (gp.isChecked() != isChecked) {
                                gp.setChecked(isChecked);
                                hasSelection = false;
                                updateSummary(null);
                            }
                        }
                    });
                } else {
                    // 显示未检测到XX问题信息
                    msg = getActivityResources().getString(R.string.sysclear_trash_clean_undetected,
                            getActivityResources().getString(categoryNames[position]));
                    eventView.setVisibility(View.INVISIBLE);
                }
            }
            contentView.setText(msg);
        }

        /**
         * While scanning, the bar shows the directory just scanned.
         */
        @Override
        protected void onFileScanned(File dir) {
            hasSelection = false;
            updateSummary(dir.getAbsolutePath());
        }
    }

    /**
     * 构造函数
     *
     * @param activity GaldevioActivity
     */
    public SystemTrashPage(GaldevioActivity activity) {
        super(activity);
    }

    @Override
    public void init() {
        inflateContent(R.layout.sysclear_system);
        setupViews();
    }

    @Override
    public void setLoading(boolean isSelected) {
        // Rebuilds the views, and so restarts the scan, only when the panel is selected and the
        // bar is unset or hasSelection is true.
        if (isSelected && (rightText == null || rightText.getChildCount() == 0 || hasSelection)) {
            hasSelection = false;
            setupViews();
        }
    }

    /**
     * 更新扫描状态信息
     *
     * @param path String
     */
    private void updateSummary(String path) {

        // A middle ellipsis keeps both ends of a long path visible; it is set once and stays.
        if (path != null && leftText.getEllipsize() != TextUtils.TruncateAt.MIDDLE) {
            leftText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }

        final CharSequence summary;
        // Three cases: a path while scanning, the cleaned count when hasSelection is true, and
        // otherwise the total row count, with fixed highlight offsets in the last two.
        if (path != null) {
            summary = getActivityResources().getString(R.string.sysclear_trash_searching_title, path);
        } else if (hasSelection) {
            String content = getActivityResources().getString(R.string.sysclear_opti_cache_tip,
                    listAdapter.getCleanFileCount());
            HighlightText ss = new HighlightText(content);
            ss.colorRange(getActivityResources().getColor(R.color.highlight), 2, content.length() - 1);
            summary = ss.build();
        } else {
            String content = getActivityResources().getString(R.string.sysclear_cate_scan_result,
                    listAdapter.getTotalCount());
            HighlightText ss = new HighlightText(content);
            ss.colorRange(getActivityResources().getColor(R.color.highlight), 5, content.length() - 1);
            summary = ss.build();
        }
        leftText.setText(summary);

        // The size on the right changes only when no path is being shown.
        if (path == null) {
            final String info = hasSelection ? listAdapter.getCleanSizeText() : listAdapter.getTotalSizeText();
            rightText.setText(info);
        }
    }

    @Override
    public View makeView() {
        TextView t = new TextView(getActivity());
        t.setGravity(Gravity.RIGHT);
        t.setTextColor(getActivityResources().getColor(R.color.highlight));
        return t;
    }

    /**
     * 初始化视图
     */
    private void setupViews() {
        // setFactory fills the switcher with its two children, so the lookup and animation setup
        // run only while it has none.
        if (rightText == null || rightText.getChildCount() == 0) {
            leftText = (TextView) findContentView(R.id.bottom_bar_text_left);
            rightText = (TextSwitcher) findContentView(R.id.bottom_bar_text_right);

            rightText.setFactory(this);
            Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
            Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
            rightText.setInAnimation(in);
            rightText.setOutAnimation(out);
        }

        // 初始化ListView显示数据
        final ListView listview = (ListView) findContentView(R.id.list);
        // Each call replaces the adapter and starts a new scan; the previous adapter is no longer
        // referenced here.
        listAdapter = new TrashItemAdapter(getActivity());
        listAdapter.startScan();
        listview.setAdapter(listAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row toggles its group, and notifyDataSetChanged rebinds the rows so
                // the checkbox follows.
                final JunkGroup gp = listAdapter.getItem(position);
                gp.toggleChecked();
                listAdapter.notifyDataSetChanged();
                hasSelection = false;
                updateSummary(null);
            }
        });

        // 处理点击事件
        final Button mClearBtn = (Button) findContentView(R.id.sysclear_btn_clear);
        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 立刻清理
                if (listAdapter.getTotalCount() > 0) {
                    // This progress is hidden again in TrashItemAdapter.clearItems once the clean
                    // finishes.
                    showProgress(true);
                    listAdapter.startClean();
                }
            }
        });
    }
}
