/*
 * Moves a highlight through rows of view IDs in an activity using a game controller, keyboard keys
 * or the user's mapped keys. Input reaches it in two ways: the activity passes key codes to
 * handleKey, and the controller library calls onKeyEvent and onMotionEvent on the Handler thread
 * set up in the constructor. Both paths reduce input to a NavAction and hand it to onNavigate. Up
 * and down move the selection within the current row and skip missing or disabled views. Left and
 * right nudge a SeekBar, confirm clicks the view, and cancel calls the callback. The selection is
 * shown with setPressed, and the enclosing ScrollView is scrolled to keep it in view.
 * selectedIndex keeps one position per row, so setRow restores where a row was left. pause, resume
 * and release forward to the controller.
 */
package com.aldetro.drasticdemo.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.input.ControllerBinder;

public class GamepadNavigator implements ControllerListener {
    private Activity activity;
    private ControllerCancelCallback listener;

    private boolean connected;
    private Controller controller;
    /**
     * Set once a stick push past 0.5 has fired a move, and cleared only when both axes are back
     * inside the dead zone, so holding the stick gives one step rather than one per motion event.
     */
    private boolean axisLatched;

    /**
     * focusIds[row][i] holds view resource IDs; each inner array is one row that up and down cycle
     * through.
     */
    private int[][] focusIds;
    private int row = 0;
    /**
     * Length of the current row, cached by setRow; it stays 0 until setRow accepts a row, and
     * while it is 0 the selection loops do nothing.
     */
    private int rowSize;

    /**
     * One saved selection per row, indexed like focusIds, so switching rows and back keeps each
     * row's position.
     */
    private int[] selectedIndex;
    /**
     * Nearest ScrollView above the current row's first view; while null, scrollToView does
     * nothing.
     */
    private ScrollView scrollView;
    /**
     * Fixed at construction; setRow does nothing while it is false.
     */
    private boolean enabled;

    public GamepadNavigator(Activity parent, int[][] ids, ControllerCancelCallback callback) {
        focusIds = ids;
        activity = parent;
        listener = callback;

        rowSize = 0;

        connected = false;
        // A listener is attached only when the binder reports success. The no-argument Handler
        // ties the listener callbacks to the looper of the thread running this constructor.
        controller = Controller.getInstance(activity.getApplicationContext());
        if (controller != null) {
            boolean bindResult = ControllerBinder.bindController(controller, activity.getApplicationContext());
            if (bindResult) {
                controller.setListener(this, new Handler());
                // connected starts true only if state 1 reads 1 at this moment; later changes
                // arrive through onStateEvent.
                if (controller.getState(1) == 1) {
                    connected = true;
                }
            }
        }

        axisLatched = false;
        scrollView = null;

        selectedIndex = null;
        // Every row starts with index 0 selected.
        if (focusIds != null) {
            selectedIndex = new int[focusIds.length];
            for (int i = 0; i < focusIds.length; i++) {
                selectedIndex[i] = 0;
            }
        }

        // Navigation is turned on if any input source is present when the object is built; it is
        // not checked again later.
        enabled = connected || DebugLog.isPadOrKeyboardAttached() || EmulatorSettings.isKeyMapDeviceConnected();

        // Picks the first row and highlights its saved index 0, provided that view exists and is
        // enabled.
        setRow(0);
    }

    /**
     * Scrolls as little as needed to bring the view fully into view. For example, with scrollY 100
     * and height 400, a view whose top is 50 scrolls to 50, and one whose bottom is 600 scrolls to
     * 600 - 400 = 200. A view already fully visible leaves the scroll as it is.
     */
    private void scrollToView(View view) {
        if (scrollView != null && view != null) {
            // For a SeekBar inside a RelativeLayout, the layout's bounds are used, so the whole
            // block holding the bar is brought into view.
            if (view instanceof SeekBar) {
                ViewParent parent = view.getParent();
                if (parent instanceof RelativeLayout) {
                    view = (View)parent;
                }
            }

            int scrollY = scrollView.getScrollY();
            int scrollHeight = scrollView.getHeight();

            // Scrolls only when the nearest ScrollView above the view is the one found for this
            // row.
            if (isChildOfScrollView(scrollView, view)) {
                if (view.getTop() < scrollY) {
                    scrollView.scrollTo(0, view.getTop());
                } else if (view.getBottom() > (scrollY + scrollHeight)) {
                    scrollView.scrollTo(0, view.getBottom() - scrollHeight);
                }
            }
        }
    }

    private void onNavigate(NavAction action) {
        View view;
        switch (action) {
            case NavUp:
                selectPrevious();
                break;
            case NavDown:
                selectNext();
                break;
            case NavLeft:
                // Left and right only adjust SeekBars, one progress unit per step; any other
                // focused view ignores them.
                if ((focusIds != null) && (row >= 0) && (row < focusIds.length)) {
                    if ((selectedIndex[row] >= 0) && (selectedIndex[row] < focusIds[row].length)) {
                        view = activity.findViewById(focusIds[row][selectedIndex[row]]);
                        if (view != null) {
                            if (view instanceof SeekBar) {
                                ((SeekBar)view).incrementProgressBy(-1);
                            }
                        }
                    }
                }
                break;
            case NavRight:
                if ((focusIds != null) && (row >= 0) && (row < focusIds.length)) {
                    if ((selectedIndex[row] >= 0) && (selectedIndex[row] < focusIds[row].length)) {
                        view = activity.findViewById(focusIds[row][selectedIndex[row]]);
                        if (view != null) {
                            if (view instanceof SeekBar) {
                                ((SeekBar)view).incrementProgressBy(1);
                            }
                        }
                    }
                }
                break;
            case NavConfirm:
                // Confirm clicks the selected view only while it is enabled, so a disabled button
                // cannot be triggered from the pad.
                if ((focusIds != null) && (row >= 0) && (row < focusIds.length)) {
                    if ((selectedIndex[row] >= 0) && (selectedIndex[row] < focusIds[row].length)) {
                        view = activity.findViewById(focusIds[row][selectedIndex[row]]);
                        if (view != null) {
                            if (view.isEnabled()) {
                                view.performClick();
                            }
                        }
                    }
                }
                break;
            // Cancel does nothing besides the callback; with no callback it is a no-op.
            case NavCancel:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when the nearest ScrollView ancestor of childView is parentView itself; a
     * ScrollView further up does not count.
     */
    private boolean isChildOfScrollView(ViewGroup parentView, View childView) {
        ScrollView scrollView = findParentScrollView(childView);
        return (scrollView != null) ? scrollView.equals(parentView) : false;
    }

    /**
     * Walks up the parent chain recursively and returns the first ScrollView it finds. It returns
     * null when the walk reaches a parent that is not a View, such as the view root.
     */
    private ScrollView findParentScrollView(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ScrollView) {
                return (ScrollView)parent;
            }

            if (parent instanceof View) {
                return findParentScrollView((View)parent);
            }
        }

        return null;
    }

    /**
     * Tries at most rowSize candidates, starting just after the current index and wrapping to 0.
     * The first enabled view becomes the selection. For example, with rowSize 3 and current index
     * 2 it tries 0, 1 and then 2. If none is enabled, the index stays as it was. The second loop
     * presses the selected view and un-presses the other enabled views; disabled views keep their
     * pressed state.
     */
    public void selectNext() {
        View view;
        int best = selectedIndex[row] + 1;
        for (int i = 0; i < rowSize; i++) {
            if (best >= rowSize) {
                best = 0;
            }

            view = activity.findViewById(focusIds[row][best]);
            if (view != null) {
                if (view.isEnabled()) {
                    selectedIndex[row] = best;
                    break;
                }
            }
            best++;
        }
        for (int i = 0; i < rowSize; i++) {
            view = activity.findViewById(focusIds[row][i]);
            if (view != null) {
                if (view.isEnabled()) {
                    if (i == selectedIndex[row]) {
                        view.setPressed(true);
                        scrollToView(view);
                    } else {
                        view.setPressed(false);
                    }
                }
            }
        }
    }

    /**
     * Ignores indexes outside focusIds. The ScrollView is looked up again from the new row's first
     * view, and if that view is missing the previous ScrollView is kept. The row's saved index is
     * then re-highlighted through selectIndex.
     */
    public void setRow(int newRow) {
        if (enabled && focusIds != null) {
            if ((newRow >= 0) && (newRow < focusIds.length)) {
                row = newRow;
                rowSize = focusIds[row].length;
                if (rowSize > 0) {
                    View view = activity.findViewById(focusIds[row][0]);
                    if (view != null) {
                        scrollView = findParentScrollView(view);
                    }
                }
                selectIndex(selectedIndex[row]);
            }
        }
    }

    /**
     * Mirror of selectNext: it starts just before the current index and wraps to the end. For
     * example, with rowSize 4 and current index 0 it tries 3, 2, 1 and then 0.
     */
    public void selectPrevious() {
        View view;
        int best = selectedIndex[row] - 1;
        for (int i = 0; i < rowSize; i++) {
            if (best < 0) {
                best = rowSize - 1;
            }

            view = activity.findViewById(focusIds[row][best]);
            if (view != null) {
                if (view.isEnabled()) {
                    selectedIndex[row] = best;
                    break;
                }
            }
            best--;
        }
        for (int i = 0; i < rowSize; i++) {
            view = activity.findViewById(focusIds[row][i]);
            if (view != null) {
                if (view.isEnabled()) {
                    if (i == selectedIndex[row]) {
                        view.setPressed(true);
                        scrollToView(view);
                    } else {
                        view.setPressed(false);
                    }
                }
            }
        }
    }

    /**
     * Out-of-range indexes, missing views and disabled views are ignored entirely; the old
     * selection and its pressed state stay unchanged.
     */
    public void selectIndex(int index) {
        if (index >= 0 && index < rowSize) {
            View view = activity.findViewById(focusIds[row][index]);
            if (view != null) {
                if (view.isEnabled()) {
                    selectedIndex[row] = index;
                    for (int i = 0; i < rowSize; i++) {
                        view = activity.findViewById(focusIds[row][i]);
                        if (view != null) {
                            if (view.isEnabled()) {
                                if (i == selectedIndex[row]) {
                                    view.setPressed(true);
                                    scrollToView(view);
                                } else {
                                    view.setPressed(false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns true when the key was turned into a navigation step, so the caller can treat the
     * event as consumed. Checks run in order and the first match wins. Key map entries 12 to 15
     * stand for up, right, down and left, entry 2 for confirm and entry 3 for cancel. Any
     * exception, from the key map lookup or from the navigation itself, makes it return false.
     */
    public boolean handleKey(int keyCode) {
        boolean result = false;
        try {
            // Hardware keys plus the user's mapped keys from the active key map
            if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == EmulatorSettings.activeKeyMap[14])) {
                onNavigate(NavAction.NavDown);
                result = true;
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == EmulatorSettings.activeKeyMap[12])) {
                onNavigate(NavAction.NavUp);
                result = true;
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == EmulatorSettings.activeKeyMap[15])) {
                onNavigate(NavAction.NavLeft);
                result = true;
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == EmulatorSettings.activeKeyMap[13])) {
                onNavigate(NavAction.NavRight);
                result = true;
            } else if ((keyCode == android.view.KeyEvent.KEYCODE_ENTER) || (keyCode == EmulatorSettings.activeKeyMap[2]) || (keyCode == KeyEvent.KEYCODE_BUTTON_A)) {
                onNavigate(NavAction.NavConfirm);
                result = true;
            } else if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) || (keyCode == EmulatorSettings.activeKeyMap[3]) || (keyCode == KeyEvent.KEYCODE_BUTTON_B)) {
                onNavigate(NavAction.NavCancel);
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Reads the controller field directly, unlike pause and resume, so it depends on release not
     * having been called yet.
     */
    public boolean isStateActive() {
        return controller.getState(4) == 1;
    }

    /**
     * No key is ever ignored.
     */
    public boolean isKeyIgnored(int keyCode) {
        return false;
    }

    public void pause() {
        if (controller != null) {
            controller.onPause();
        }
    }

    public void resume() {
        if (controller != null) {
            controller.onResume();
        }
    }

    /**
     * Nulling the field after exit turns later pause, resume and release calls into no-ops.
     */
    public void release() {
        if (controller != null) {
            controller.exit();
            controller = null;
        }
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        // Only key-down events act, so each press gives exactly one step and key-up is dropped.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    onNavigate(NavAction.NavConfirm);
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    onNavigate(NavAction.NavCancel);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    onNavigate(NavAction.NavUp);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    onNavigate(NavAction.NavDown);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    onNavigate(NavAction.NavLeft);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    onNavigate(NavAction.NavRight);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        // The vertical axis takes priority: while y is beyond ±0.5, x is not looked at, so y = 0.7
        // with x = 0.9 moves down only. The latch resets only when both axes lie within ±0.5.
        float x = event.getAxisValue(MotionEvent.AXIS_X);
        float y = event.getAxisValue(MotionEvent.AXIS_Y);

        if (y > 0.5f) {
            if (!axisLatched) {
                onNavigate(NavAction.NavDown);
                axisLatched = true;
            }
        } else if (y < -0.5f) {
            if (!axisLatched) {
                onNavigate(NavAction.NavUp);
                axisLatched = true;
            }
        } else {
            if (x > 0.5f) {
                if (!axisLatched) {
                    onNavigate(NavAction.NavRight);
                    axisLatched = true;
                }
            } else if (x < -0.5f) {
                if (!axisLatched) {
                    onNavigate(NavAction.NavLeft);
                    axisLatched = true;
                }
            } else {
                axisLatched = false;
            }
        }
    }

    @Override
    public void onStateEvent(StateEvent event) {
        // Only ever sets connected to true; any other state value leaves it unchanged, and enabled
        // is not recomputed.
        if (event.getState() == 1) {
            connected = true;
        }
    }
}
