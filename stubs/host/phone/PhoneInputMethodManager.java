// Stand-in for the phone's input method picker, the system dialog InputMethodManager opens: it
// lists the enabled input methods (those the test gave Robolectric's InputMethodManager) and keeps
// them for the test to read. Registered for all tests.
package phone;

import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class PhoneInputMethodManager extends ShadowInputMethodManager {

    private List<InputMethodInfo> picker;

    @Implementation
    protected void showInputMethodPicker() {
        // This stub shows no dialog, unlike Android, where the system's input method picker opens;
        // it only keeps the enabled list for picker().
        picker = getEnabledInputMethodList();
    }

    /** The input methods the picker shows; null while it has not been opened. */
    public List<InputMethodInfo> picker() {
        return picker;
    }
}
