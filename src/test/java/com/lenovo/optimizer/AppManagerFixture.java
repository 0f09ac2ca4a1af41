/*
 * Helpers for app manager tests under Robolectric. freshPhone resets the shared services and the
 * rooted phone and sets the data partition's free space; install puts on the phone a package with
 * a real APK file of the given size; start, tap, until and confirm drive the screens. The other
 * helpers read back what was shown: toast text, dialog messages, the progress dialog and
 * TextSwitcher text. Root is taken away by pointing optimizer.su at a missing file and restored
 * from the value freshPhone saved, so freshPhone must run before noRoot and rooted.
 */
package com.lenovo.optimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import galdevio.app.Services;
import galdevio.app.Wait;
import phone.RootPhone;

/**
 * The phone of the app manager tests: installed packages with their APK files, and the screens
 * driven as a user would.
 */
final class AppManagerFixture {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The su path saved by freshPhone; rooted puts it back, so one test's noRoot does not carry
     * over into the next.
     */
    private static String su;

    /** A fresh process on a rooted phone with the given free bytes on the data partition. */
    static void freshPhone(long freeBytes) {
        Services.reset();
        RootPhone.reset();
        su = System.getProperty("optimizer.su");
        // Free space is given in 4096-byte blocks, so 8192000 bytes become 2000 free and available
        // blocks out of 100000; the int cast keeps freeBytes below about 8.8 TB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, (int) (freeBytes / 4096),
                (int) (freeBytes / 4096));
    }

    /** The phone without root: the su stand-in is not there. */
    static void noRoot() {
        // ShellTerminal reads optimizer.su each time it starts su, so a missing file makes every
        // start fail and every root check answer false.
        System.setProperty("optimizer.su", "/nonexistent/su");
    }

    /** Gives the phone its root again; each test's @After calls it. */
    static void rooted() {
        System.setProperty("optimizer.su", su);
    }

    /** Installs a package whose APK holds the given bytes; a system app when system is set. */
    static void install(String pkg, String label, String version, int apkBytes, boolean system) throws Exception {
        // Each package gets its own temporary folder, so every APK can be named base.apk without
        // clashing.
        File apk = new File(RuntimeEnvironment.getTempDirectory().create(pkg).toFile(), "base.apk");
        // The APK holds only zero bytes, which is enough for code that reads its size from the
        // file.
        Files.write(apk.toPath(), new byte[apkBytes]);
        TestPhone.install(pkg, label, system ? ApplicationInfo.FLAG_SYSTEM : 0, version, apk.getPath());
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup takes the activity through create, start and resume, so its views exist when this
        // returns.
        return Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW)).setup().get();
    }

    /** Lets the phone run (background work, messages, timers, layout) until the condition holds. */
    static void until(BooleanSupplier condition) {
        Wait.until(condition, 100);
    }

    /** Taps the row or cell at the position. */
    static void tap(AdapterView<?> list, int position) {
        // The row view is made fresh from the adapter, and the position also serves as the row id;
        // idling the main looper then runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the app in the list, -1 when it is not there. */
    static int positionOf(AdapterView<?> list, String label) {
        // A null adapter gives -1, because the loop condition checks it first; items must be
        // AppItem objects.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(((unnamed.AppItem) list.getAdapter().getItem(i)).getLabel()).equals(label))
                return i;
        }
        return -1;
    }

    /**
     * The text a TextSwitcher was last given. Robolectric's ViewAnimator keeps its own shown child,
     * so TextSwitcher.setText always writes into the view getNextView returns.
     */
    static String shown(View switcher) {
        return String.valueOf(((TextView) ((TextSwitcher) switcher).getNextView()).getText());
    }

    static String toast() {
        // null when no toast has been shown; otherwise reads the view with id text inside the
        // latest toast.
        return ShadowToast.getLatestToast() == null ? null
                : String.valueOf(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());
    }

    /** Presses the first button of the dialog on top. */
    static void confirm() {
        // The dialog on top must have a btn_left view, or the call throws.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
    }

    /**
     * Whether a dialog with this message has been shown: a screen may show another dialog after it
     * before the test looks, as the phone's clock runs on.
     */
    static boolean dialogShown(String message) {
        // Goes over every dialog shown during the test, not only the latest.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            View text = dialog.findViewById(R.id.dialog_factory_msg);
            if (text != null && message.equals(String.valueOf(((TextView) text).getText())))
                return true;
        }
        return false;
    }

    /** The app the progress dialog on top tells of, while it is shown; null when none is shown. */
    static String progress() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View message = dialog == null ? null : dialog.findViewById(R.id.installing_appname);
        // A dialog without an installing_appname view, or one already dismissed, counts as none.
        return message == null || !dialog.isShowing() ? null : String.valueOf(((TextView) message).getText());
    }

    static String dialogMessage() {
        // Reads the latest dialog even if it has already been dismissed.
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_factory_msg)).getText());
    }
}
