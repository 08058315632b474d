/*
 * Shows the framework's message, confirm, edit and loading popups on a freshly created
 * IntroActivity, then presses their buttons or Back. Each test checks what reached the listeners
 * and whether the popup controller still holds a view. Listener callbacks are written into answers
 * as text, so one assertion can compare the whole sequence. Tests that open a second popup first
 * let the closed one leave, since both popups use the same view ids.
 */
package com.qualavik.appframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peltazo.blackbox.R;
import com.peltazo.blackbox.ui.timeline.IntroActivity;
import com.qualavik.appframework.activity.BaseActivity;
import com.qualavik.appframework.popup.EditDialogPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The framework's popups on an app screen (every screen is a BaseActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    BaseActivity activity;
    ArrayList<String> answers = new ArrayList<>();

    @Before
    public void open() {
        // setup runs the activity through create, start and resume, so each popup is shown on a
        // resumed screen.
        activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    /**
     * A closed popup leaves the screen 100 ms later (GarbageViewCollector).
     */
    void letClosedPopupsGo() {
        // Robolectric's main looper is paused, so advancing its clock is what runs the removal
        // posted for that delay. Without this, the old popup's buttons could be found by id
        // instead of the new one's.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void messageShowsItsTextAndBackClosesIt() {
        activity.showMessage("저장했습니다");
        assertEquals("저장했습니다", text(R.id.text_message));
        // A plain message has only the OK button; cancel is hidden, not merely disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(activity.getString(R.string.ok), text(R.id.btn_ok));

        activity.onBackPressed();
        // Back closes the popup and is consumed there, so the screen itself does not finish.
        assertFalse(activity.getPopupController().hasPopupView());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void confirmReportsWhichButton() {
        DialogInterface.OnClickListener ok = (d, which) -> answers.add("ok " + which);
        DialogInterface.OnClickListener cancel = (d, which) -> answers.add("cancel " + which);

        activity.showConfirmMessage("지울까요?", ok, cancel);
        activity.findViewById(R.id.btn_ok).performClick();
        letClosedPopupsGo();
        activity.showConfirmMessage("지울까요?", ok, cancel);
        activity.findViewById(R.id.btn_cancel).performClick();

        // Each listener fires once, with the standard which value for its button: OK gives
        // BUTTON_POSITIVE and cancel gives BUTTON_NEGATIVE.
        assertEquals("[ok " + DialogInterface.BUTTON_POSITIVE + ", cancel " + DialogInterface.BUTTON_NEGATIVE + "]", answers.toString());
        assertFalse(activity.getPopupController().hasPopupView());
    }

    @Test
    public void editShowsTheInputAndHintAndReturnsTrimmedText() {
        EditDialogPopup.EditDialogPopupListener listener = new EditDialogPopup.EditDialogPopupListener() {
            @Override
            public void onEditDialogPopupResult(int requestId, Object tag, String result) {
                answers.add(result);
            }

            @Override
            public void onEditDialogPopupCancelled(int requestId, Object tag) {
                answers.add("cancelled");
            }
        };
        activity.showEditMessage("이름", "북마크 이름", "이름을 입력하세요", "홈", listener);
        EditText input = activity.findViewById(R.id.edit_input);
        assertEquals("홈", input.getText().toString());
        assertEquals("이름을 입력하세요", input.getHint().toString());
        assertEquals("이름", text(R.id.text_title));

        input.setText("  회사 ");
        // The field already drops leading spaces as it takes the text, so "  회사 " becomes "회사 ".
        // OK then trims the trailing space, giving "회사".
        assertEquals("회사 ", input.getText().toString());
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals("[회사]", answers.toString());
        letClosedPopupsGo();

        activity.showEditMessage("이름", "", "", "", listener);
        // An empty initial text leaves OK disabled, so Back is the way out, and it reports through
        // onEditDialogPopupCancelled.
        assertFalse(activity.findViewById(R.id.btn_ok).isEnabled());
        activity.onBackPressed();
        assertEquals("[회사, cancelled]", answers.toString());
    }

    @Test
    public void loadingPopupIgnoresBackUntilHidden() {
        activity.showLoadingPopupView();
        assertTrue(activity.getLoadingPopupView() != null);

        // While loading shows, Back is swallowed: the popup stays and the screen does not finish.
        activity.onBackPressed();
        assertTrue(activity.getPopupController().hasPopupView());
        assertFalse(activity.isFinishing());

        activity.hideLoadingPopupView();
        // Hiding clears both the activity's loading view and the controller's popup.
        assertNull(activity.getLoadingPopupView());
        assertFalse(activity.getPopupController().hasPopupView());
    }

    @Test
    public void aViewFadedOutTwiceLeavesItsParentOnce() {
        View view = new View(activity);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        com.qualavik.appframework.animation.ViewAnimations.fadeOutAndRemoveView(view, 100);
        com.qualavik.appframework.animation.ViewAnimations.fadeOutAndRemoveView(view, 100);
        // 200 ms covers the 100 ms fade. The view must end detached, and the second call must not
        // fail on a view that the first call already removed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertNull(view.getParent());
    }
}
