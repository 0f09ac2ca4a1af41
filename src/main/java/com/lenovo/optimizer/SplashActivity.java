/*
 * Shows a splash screen with the app name in bold and, after a short delay, replaces itself with
 * the main screen. onCreate posts message 2, whose handling schedules message 1 for 800 ms later.
 * Message 1 starts OptimizerMain, finishes this activity and applies a slide transition.
 */
package com.lenovo.optimizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 启动Activity
 */
public class SplashActivity extends Activity {
    
    /**
     * 启动Handler
     */
    private final Handler handler = new Handler() {

        @Override
        public final void handleMessage (final Message msg) {
            // Skips messages that arrive after the activity has started finishing, so a message
            // still queued after finish() does nothing.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if (!isFinishing()) {
                        final Intent intent = new Intent(getApplicationContext(), OptimizerMain.class);
                        startActivity(intent);
                        finish();
                        // 界面跳转动画
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    break;
                case 2:
                    handler.sendEmptyMessageDelayed(1, 800);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    /** App名称变量 */
    private TextView appNameView = null;
    
    // 将窗口类型设为锁屏类型
    @Override
    public void onAttachedToWindow() {
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
        super.onAttachedToWindow();
    }
    
    /**
     * Left empty so the back key does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {
        
    }
    
    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        
        appNameView = (TextView) findViewById(R.id.app_name);
        appNameView.getPaint().setFakeBoldText(true);
        handler.sendEmptyMessage(2);
    }
}
