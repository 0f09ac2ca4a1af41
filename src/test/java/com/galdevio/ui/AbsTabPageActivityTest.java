package com.galdevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lenovo.optimizer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import galdevio.app.GaldevioActivity;

@RunWith(RobolectricTestRunner.class)
public class AbsTabPageActivityTest {

    static final List<String> calls = new ArrayList<String>();

    /** A page that notes what the tab host tells it. */
    static final class Page extends ActivityPanel {
        private final String name;

        Page(GaldevioActivity activity, String name) {
            super(activity);
            this.name = name;
        }

        @Override
        public void init() {
            inflateContent(R.layout.textview);
        }

        @Override
        public void setLoading(boolean selected) {
            calls.add(name + (selected ? " selected" : " left"));
        }

        @Override
        protected void onReady() {
            calls.add(name + " ready");
        }
    }

    /** A tab screen whose tab hook picks the first tab from the intent, as the trash screen does. */
    public static final class Tabs extends AbsTabPageActivity {
        Page first, second;

        @Override
        protected int getLayoutId() {
            return R.layout.app_manager_main;
        }

        @Override
        protected void initTabPages(TabPageHolder holder) {
            holder.addTab(findViewById(R.id.tab_btn_user_app), first = new Page(this, "first"));
            holder.addTab(findViewById(R.id.tab_btn_system_app), second = new Page(this, "second"));
            holder.setCurrentTab(getIntent().getIntExtra("tab", 0));
        }
    }

    @Test
    public void eachTabButtonShowsItsPageAndTellsThePagesOfTheChange() {
        calls.clear();
        Tabs screen = Robolectric.buildActivity(Tabs.class, new Intent().putExtra("tab", 1)).setup().get();
        assertEquals("[second selected, second ready]", calls.toString());
        assertEquals(1, screen.getCurrentTabIndex());
        assertEquals(View.GONE, screen.first.getContentView().getVisibility());
        assertEquals(View.VISIBLE, screen.second.getContentView().getVisibility());

        screen.findViewById(R.id.tab_btn_user_app).performClick();
        assertEquals("[second selected, second ready, second left, first selected, first ready]", calls.toString());
        assertEquals(0, screen.getCurrentTabIndex());
        assertTrue(screen.findViewById(R.id.tab_btn_user_app).isSelected());
        assertEquals(View.VISIBLE, screen.first.getContentView().getVisibility());
        assertEquals(View.GONE, screen.second.getContentView().getVisibility());

        assertEquals(View.VISIBLE, screen.findViewById(R.id.title_bar_back).getVisibility());
        screen.getTitleBar().setType(1);
        assertEquals(View.GONE, screen.findViewById(R.id.title_bar_back).getVisibility());
    }
}
