/*
 * Robolectric tests of the touch layout editor (Customizer). They pick views by their index among
 * the root's children, drive them with touch events, editor buttons and the resize slider, and
 * check the views' margins and sizes and the files saved in the config folder. Each test starts a
 * Game on a temporary ROM and requires Game.drawn() before editing. open() builds the editor from
 * an intent and keeps its root, found as the parent of the bottom bar. The helpers idle the main
 * looper after each click, touch or slider change. Later steps within a test depend on earlier
 * ones: saves write LC_0.dat or LC_0_a.dat, and reopening the editor reads them back.
 */
package com.aldetro.drasticdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.ui.Customizer;
import com.aldetro.drasticdemo.ui.GameMenu;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The touch layout editor on a 800x480 display, layout 0: the screens at 0,90 and 400,90,
 * 400x300 each. The editor's root holds its centre mark, the grid, the screens, then the nine
 * controls from the d-pad on: children 6 and 7 are the left and right shoulders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h240dp-land-xhdpi")
public class CustomizerTest {
	/**
	 * Child indices under root: 2 and 3 are the upper and lower screens, and DPAD is the first of
	 * the nine controls, which run from index 4 to 12.
	 */
	private static final int SCREEN = 2, LOWER = 3, DPAD = 4, BUTTONS = 5, LEFT = 6, RIGHT = 7;
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private Game game;
	private Customizer editor;
	private ViewGroup root;

	@Before
	public void start() throws Exception {
		game = new Game(TestRoms.nds(dir.getRoot(), "a.nds", "A").getPath());
		assertTrue(Game.drawn());
	}

	@After
	public void end() {
		game.end();
	}

	private Customizer open(Intent intent) {
		editor = Robolectric.buildActivity(Customizer.class, intent).setup().get();
		// Every index in at() counts from this root, so the root has to be reset each time an
		// editor opens.
		root = (ViewGroup) editor.findViewById(R.id.custom_bottom_bar).getParent();
		return editor;
	}

	private Customizer open(int layout) {
		return open(new Intent(game.activity, Customizer.class).putExtra("LAYOUT", layout));
	}

	private View at(int child) {
		return root.getChildAt(child);
	}

	private void click(int id) {
		editor.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(View v, int action, int x, int y) {
		// The coordinates are in the view's own frame, because the event goes to the view and not
		// to the root.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(View v) {
		// The point 10,10 lies inside every view tested.
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
	}

	/** Drags a selected view by its corner to x,y, after a pause that keeps it from being a double tap. */
	private void drag(View v, int x, int y) throws InterruptedException {
		Thread.sleep(300);
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		// The finger lands 10,10 inside the view, so moving it to x+10,y+10 puts the view's corner
		// at x,y.
		touch(v, MotionEvent.ACTION_MOVE, x + 10, y + 10);
		touch(v, MotionEvent.ACTION_UP, x + 10, y + 10);
	}

	/** Moves the resize slider as the user does. */
	private void slide(int permille) {
		// The editor's own listener is called directly with fromUser true, so it takes the change
		// as if the user made it.
		editor.onProgressChanged((SeekBar) editor.findViewById(R.id.sb_screensize), permille, true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void box(View v, int... expected) {
		LayoutParams p = (LayoutParams) v.getLayoutParams();
		// The expected values are in the order left margin, top margin, width, height.
		assertArrayEquals(expected, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
	}

	private void press(int action, int x, int y) {
		// Unlike touch(), this sends the event to the root, so x,y are root coordinates and the
		// touch goes to whatever the root hands it to.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Rect place(View v) {
		LayoutParams p = (LayoutParams) v.getLayoutParams();
		// The Rect is built from the layout params: right is left plus width, bottom is top plus
		// height.
		return new Rect(p.leftMargin, p.topMargin, p.leftMargin + p.width, p.topMargin + p.height);
	}

	private static void shownButtons(View v, List<View> found) {
		if (v instanceof Button && v.isShown())
			found.add(v);
		// The walk goes through the whole tree below v, so buttons nested in panels are checked as
		// well.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			shownButtons(((ViewGroup) v).getChildAt(i), found);
	}

	/** Picks each control where a finger finds it by default, with no editor button over any, then drags it. */
	private void everyControlIsPickedAndDragged() {
		click(R.id.btn_editctrl);
		for (int i = DPAD; i < DPAD + 9; i++) {
			Rect c = place(at(i));
			// The first tap at the control's centre selects it; the loop that follows then checks
			// every editor button on show against all nine controls.
			press(MotionEvent.ACTION_DOWN, c.centerX(), c.centerY());
			press(MotionEvent.ACTION_UP, c.centerX(), c.centerY());
			List<View> buttons = new ArrayList<>();
			shownButtons(root, buttons);
			for (View b : buttons) {
				Rect r = new Rect();
				b.getGlobalVisibleRect(r);
				for (int k = DPAD; k < DPAD + 9; k++)
					assertFalse(b + " over control " + k, Rect.intersects(r, place(at(k))));
			}
			// The drag goes toward the middle of the root, so the control stays on the display: a
			// control centred at x 100 on an 800 px root gets dx +40.
			int dx = c.centerX() < root.getWidth() / 2 ? 40 : -40, dy = c.centerY() < root.getHeight() / 2 ? 40 : -40;
			press(MotionEvent.ACTION_DOWN, c.centerX(), c.centerY());
			press(MotionEvent.ACTION_MOVE, c.centerX() + dx, c.centerY() + dy);
			press(MotionEvent.ACTION_UP, c.centerX() + dx, c.centerY() + dy);
			assertNotEquals("control " + i + " moved", c, place(at(i)));
			// Default puts the controls back before the next one is picked, so each control starts
			// from its default place.
			click(R.id.btn_ctrldefault);
		}
	}

	/** The lower screen after the Original tool, in a newly opened editor. */
	private View original(int layout) {
		open(layout);
		// The tap selects the lower screen, because the tools act only on a selected screen.
		tap(at(LOWER));
		click(R.id.btn_custextra);
		click(R.id.btn_tool_original);
		return at(LOWER);
	}

	private String title() {
		return ((TextView) editor.findViewById(R.id.custom_title)).getText().toString();
	}

	private static File config(String name) {
		return new File(EmulatorSettings.systemPath + "/config/" + name);
	}

	@Test
	public void lowerScreenMovedAndResizedIsSavedForTheGameWhichTouchesItThere() throws Exception {
		Renderer renderer = game.surface();
		GameMenu menu = Robolectric.buildActivity(GameMenu.class, new Intent(game.activity, GameMenu.class)).setup().get();
		menu.findViewById(R.id.btn_gm_layout).performClick();
		AlertDialog layouts = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(layouts).clickOnItem(0);
		IntentForResult edit = shadowOf(menu).getNextStartedActivityForResult();
		// The editor is started with request code 16.
		assertEquals(16, edit.requestCode);
		open(edit.intent);
		View lower = at(LOWER);
		tap(lower);
		click(R.id.btn_resizescreen);
		// Half-way on the slider the lower screen becomes 320x240.
		slide(500);
		click(R.id.btn_resizeok);
		drag(lower, 400, 20);
		box(lower, 400, 20, 320, 240);
		click(R.id.btn_layoutmenu);
		click(R.id.btn_saveforgame);
		assertTrue(editor.isFinishing());
		try (DataInputStream in = new DataInputStream(new FileInputStream(config("LC_0_a.dat")))) {
			assertEquals(6, in.readInt());
		}
		// The layout list marks the game's own layout.
		menu.findViewById(R.id.btn_gm_layout).performClick();
		layouts = ShadowAlertDialog.getLatestAlertDialog();
		// Row 0, the layout just saved for the game, shows the custom mark, and row 1 does not.
		assertEquals(View.VISIBLE, layouts.getListView().getAdapter().getView(0, null, layouts.getListView())
				.findViewById(R.id.list_layout_custom).getVisibility());
		assertEquals(View.INVISIBLE, layouts.getListView().getAdapter().getView(1, null, layouts.getListView())
				.findViewById(R.id.list_layout_custom).getVisibility());
		// Back in the game, the surface comes again and the lower screen is where it was put.
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		game.touch(MotionEvent.ACTION_DOWN, 450, 100);
		// The touch at 450,100 is 50,80 inside the lower screen at 400,20, 320x240. Scaled by
		// 256/320 = 0.8 this becomes 40,64 on the console's screen.
		assertTrue(Game.cross(40, 64));
		game.touch(MotionEvent.ACTION_UP, 450, 100);
	}

	@Test
	public void toolsPlaceAndSizeTheSelectedScreen() throws Exception {
		open(0);
		View lower = at(LOWER);
		click(R.id.btn_custextra);
		// With no screen selected, the tools button only shows a toast, and the tools stay hidden.
		assertEquals(editor.getString(R.string.str_cm_selecttoast), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.custom_tools).getVisibility());
		tap(lower);
		click(R.id.btn_custextra);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.custom_tools).getVisibility());
		// Only whole multiples that fit the 480 px height are offered.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_tool_2x).getVisibility());
		// 2x is 384 px high and fits in 480, while 3x would be 576, so only 2x is offered.
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.btn_tool_3x).getVisibility());
		click(R.id.btn_tool_2x);
		// The size changes while the left edge is kept, then the box is pulled back inside the
		// display: 400 + 512 overshoots 800, so left becomes 288. The top stays at 90 because 90 +
		// 384 fits in 480.
		box(lower, 288, 90, 512, 384);
		click(R.id.btn_tool_1x);
		box(lower, 288, 90, 256, 192);
		click(R.id.btn_tool_top);
		click(R.id.btn_tool_right);
		// Top and right put the box at 800 - 256 = 544 across and 0 down.
		box(lower, 544, 0, 256, 192);
		click(R.id.btn_tool_bottom);
		click(R.id.btn_tool_left);
		// Bottom gives 480 - 192 = 288 down, and left gives 0 across.
		box(lower, 0, 288, 256, 192);
		click(R.id.btn_tool_center);
		// Centre gives (800 - 256) / 2 = 272 across and (480 - 192) / 2 = 144 down.
		box(lower, 272, 144, 256, 192);
		click(R.id.btn_tool_50h);
		box(lower, 272, 144, 319, 239);
		click(R.id.btn_tool_50w);
		// Half width is 400, with the 4:3 height of 300; the left edge 272 still fits, since 272 +
		// 400 is 672.
		box(lower, 272, 144, 400, 300);
		click(R.id.btn_tool_h100);
		click(R.id.btn_tool_v100);
		// Full horizontal and vertical size stretch the screen over the whole 800x480 display.
		box(lower, 0, 0, 800, 480);
		// Gap stacks both screens as on the console, a 92 px hinge between them.
		click(R.id.btn_tool_gap);
		// Both screens are centred across the display: (800 - 258) / 2 = 271.
		box(at(SCREEN), 271, 0, 258, 193);
		box(lower, 271, 286, 258, 193);
		// A double tap makes the screen full height, another the smallest.
		Thread.sleep(300);
		tap(lower);
		tap(lower);
		// At full height the box is 640x480, and the left edge of 271 is pulled in to 800 - 640 =
		// 160.
		box(lower, 160, 0, 640, 480);
		tap(lower);
		box(lower, 160, 0, 128, 96);
		// The slider stops at 96 px; near the other screen's size it takes that size and row.
		click(R.id.btn_resizescreen);
		slide(0);
		box(lower, 160, 0, 128, 96);
		slide(400);
		click(R.id.btn_resizeok);
		// Slider 400 comes near the upper screen's 258x193, so the lower screen takes that size
		// and the upper screen's row, y 0.
		box(lower, 160, 0, 258, 193);
	}

	@Test
	public void controlsAreMovedHiddenAndSizedAndTheRightShoulderKeepsItsOwnSize() throws Exception {
		open(0);
		click(R.id.btn_editctrl);
		// The controls header in the title shows that control editing is on.
		assertEquals(editor.getString(R.string.str_cm_ctrlheader), title());
		View right = at(RIGHT);
		assertEquals(View.VISIBLE, right.getVisibility());
		tap(right);
		CheckBox shown = editor.findViewById(R.id.editor_button_enabled);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.custom_enable_panel).getVisibility());
		assertTrue(shown.isChecked());
		// Unchecking the box hides the control once OK is pressed.
		shown.performClick();
		// Let go, the control's centre snaps to the 20 px grid.
		drag(right, 603, 103);
		// The snap works on the centre: x 603 + 60 = 663 snaps to 660, giving left 600; y 103 + 19
		// = 122 snaps to 120, giving top 101.
		box(right, 600, 101, 120, 39);
		click(R.id.btn_ctrlresize);
		slide(100);
		click(R.id.btn_resizeok);
		box(right, 600, 101, 145, 48);
		tap(at(BUTTONS));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.custom_abxy_panel).getVisibility());
		// The A box is unchecked in the ABXY panel, and the reopened editor then shows it
		// unchecked while B stays checked.
		editor.findViewById(R.id.editor_abxy_a).performClick();
		click(R.id.btn_ctrlok);
		// OK applies the hidden state, so the right shoulder disappears.
		assertEquals(View.INVISIBLE, right.getVisibility());
		click(R.id.btn_layoutmenu);
		click(R.id.btn_savedefault);
		open(0);
		// The left shoulder is at its default place, while the right one kept its own place and
		// size through the save.
		box(at(LEFT), 24, 24, 120, 39);
		box(at(RIGHT), 600, 101, 145, 48);
		click(R.id.btn_editctrl);
		tap(at(RIGHT));
		assertFalse(((CheckBox) editor.findViewById(R.id.editor_button_enabled)).isChecked());
		assertFalse(((CheckBox) editor.findViewById(R.id.editor_abxy_a)).isChecked());
		assertTrue(((CheckBox) editor.findViewById(R.id.editor_abxy_b)).isChecked());
		// Default shows the built-in controls; Cancel drops what OK did not take.
		click(R.id.btn_ctrldefault);
		// Default shows the built-in place of the right shoulder, 656,24 at 120x39.
		box(at(RIGHT), 656, 24, 120, 39);
		click(R.id.btn_ctrlcancel);
		// Cancel drops that change and restores the saved 600,101 and 145x48.
		box(at(RIGHT), 600, 101, 145, 48);
	}

	@Test
	public void inBothOrientationsEveryControlIsPickedFromItsDefaultPlace() {
		open(0);
		everyControlIsPickedAndDragged();
		// The qualifiers switch to portrait, and layout 2 is then opened in that orientation.
		RuntimeEnvironment.setQualifiers("w240dp-h400dp-port-xhdpi");
		open(2);
		everyControlIsPickedAndDragged();
	}

	@Test
	public void originalShowsTheHandheldsOwnSizeOrFullSizeWhereTheDisplayIsSmaller() {
		// 800x480 at 320 dpi is 38 mm high, below the handheld's 48: full height.
		box(original(0), 160, 0, 640, 480);
		// At 160 dpi it is 76 mm high, or 76 mm wide in portrait: 48 mm high is 302 px.
		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
		// The left edge of 400 is pulled in to 800 - 403 = 397, so the box stays inside the
		// display.
		box(original(0), 397, 90, 403, 302);
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-port-mdpi");
		// Layout 2 in portrait puts the lower screen at 0,360.
		box(original(2), 0, 360, 404, 303);
	}

	@Test
	public void layoutsForAllAndForTheGameAreSwappedAndTheGameOneDeleted() throws Exception {
		open(0);
		// With no layout saved for the game yet, delete for game is disabled.
		assertFalse(editor.findViewById(R.id.btn_deleteforgame).isEnabled());
		tap(at(LOWER));
		click(R.id.btn_custextra);
		click(R.id.btn_tool_top);
		click(R.id.btn_layoutmenu);
		click(R.id.btn_savedefault);
		open(0);
		assertEquals(editor.getString(R.string.str_cm_defaultheader), title());
		box(at(LOWER), 400, 0, 400, 300);
		// Swap needs both a default and a game layout, and there is no game layout yet.
		assertFalse(editor.findViewById(R.id.btn_swaplayout).isEnabled());
		tap(at(LOWER));
		click(R.id.btn_custextra);
		click(R.id.btn_tool_bottom);
		click(R.id.btn_layoutmenu);
		click(R.id.btn_saveforgame);
		open(0);
		assertEquals(editor.getString(R.string.str_cm_forgameheader), title());
		// Bottom puts the lower screen at 480 - 300 = 180, and this is saved for the game only.
		box(at(LOWER), 400, 180, 400, 300);
		// Swap moves between the game layout and the saved default, and the title follows.
		click(R.id.btn_swaplayout);
		assertEquals(editor.getString(R.string.str_cm_defaultheader), title());
		box(at(LOWER), 400, 0, 400, 300);
		click(R.id.btn_swaplayout);
		box(at(LOWER), 400, 180, 400, 300);
		click(R.id.btn_deleteforgame);
		assertFalse(config("LC_0_a.dat").exists());
		// Deleting the game layout removes only LC_0_a.dat; the saved default in LC_0.dat stays
		// and is shown.
		assertTrue(config("LC_0.dat").exists());
		assertEquals(editor.getString(R.string.str_cm_defaultheader), title());
		box(at(LOWER), 400, 0, 400, 300);
		assertFalse(editor.findViewById(R.id.btn_deleteforgame).isEnabled());
		assertFalse(editor.findViewById(R.id.btn_swaplayout).isEnabled());
		click(R.id.btn_resetdefault);
		// Reset default returns to the built-in layout 0 place of 400,90.
		box(at(LOWER), 400, 90, 400, 300);
	}

	@Test
	public void editorFollowsTheLayoutItEdits() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, open(0).getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, open(2).getRequestedOrientation());
		// One screen: it is selected from the start, and there is no gap to set.
		open(3);
		// In the one-screen layout 3 the child at LOWER is not a ViewGroup.
		assertFalse(at(LOWER) instanceof ViewGroup);
		click(R.id.btn_custextra);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.custom_tools).getVisibility());
		// With a single screen there is nothing to gap, so the gap tool is hidden.
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.btn_tool_gap).getVisibility());
		open(4);
		box(at(SCREEN), 0, 0, 800, 480);
		// Layout 4 fills the display, and the integer-scale tools are hidden.
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.custom_intscale).getVisibility());
		// A multiple offered is applied, also one that just fits: 2x on a 384 px high display.
		RuntimeEnvironment.setQualifiers("w320dp-h192dp-land-xhdpi");
		open(3);
		click(R.id.btn_tool_1x);
		click(R.id.btn_tool_2x);
		// On a 640x384 display 2x is 512x384, exactly the full height, so it is offered and
		// applied, centred at (640 - 512) / 2 = 64.
		box(at(SCREEN), 64, 0, 512, 384);
	}
}
