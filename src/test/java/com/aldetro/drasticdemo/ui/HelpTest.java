/*
 * Uses SettingsTest's helpers to open the settings screen and the Help screen from the main menu.
 * A long click on a settings row opens context help showing that row's text, and a button key or a
 * tap on the box closes it while Settings stays open. Each of the four help buttons switches the
 * animator to its second child and shows the raw document as styled text. The back button or the
 * BACK key returns to the list and clears the text.
 */
package com.aldetro.drasticdemo.ui;

import static com.aldetro.drasticdemo.ui.SettingsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.widget.ViewAnimator;

import com.aldetro.drasticdemo.DraSticActivity;
import com.aldetro.drasticdemo.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A settings row's context help, and the help documents from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void contextHelpShowsTheRowsTextAndClosesOnAKeyOrATap() {
		DraSticActivity menu = menu();
		Settings s = options(menu);
		// The long click, not a plain click, is what opens the row's help.
		s.findViewById(R.id.row_ffwd).performLongClick();
		ContextHelp help = shown(s, ContextHelp.class);
		assertEquals(s.getString(R.string.settings_help_ffwd), text(help, R.id.ui_helpbox).toString());
		key(help, KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(help.isFinishing());

		s.findViewById(R.id.row_color).performLongClick();
		help = shown(s, ContextHelp.class);
		assertEquals(s.getString(R.string.settings_help_color), text(help, R.id.ui_helpbox).toString());
		// The tap closes only the help screen; the settings screen under it stays open.
		help.findViewById(R.id.help_box).performClick();
		assertTrue(help.isFinishing());
		assertFalse(s.isFinishing());
	}

	@Test
	public void helpDocumentsLoadWithTheirMarkupAndBackReturnsToTheList() throws Exception {
		DraSticActivity menu = menu();
		tap(menu, "Help");
		Help help = shown(menu, Help.class);
		// The version line ends with the build name and number.
		assertTrue(text(help, R.id.help_version).toString().endsWith(" Demo build 1"));
		ViewAnimator pages = (ViewAnimator) help.findViewById(R.id.help_animator);
		int[] buttons = { R.id.btn_help_instructions, R.id.btn_help_faq, R.id.btn_help_changelog, R.id.btn_help_about };
		int[] docs = { R.raw.drastic_readme, R.raw.help_faq, R.raw.help_changelog, R.raw.help_about };
		String[] titles = { "Instructions", "Questions and answers", "Changes", "About" };
		// MULTILINE lets ^ match at each line start, so a mark is removed only where it opens a
		// line.
		Pattern tag = Pattern.compile("^(<(b|t1|t2|c1|c2|i)>|- )", Pattern.MULTILINE);
		for (int i = 0; i < docs.length; i++) {
			help.findViewById(buttons[i]).performClick();
			assertEquals(1, pages.getDisplayedChild());
			Spanned doc = (Spanned) text(help, R.id.tw_help);
			String raw;
			try (InputStream in = help.getResources().openRawResource(docs[i])) {
				raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// every line shown once, without its mark; titles centred, bullets and styles set
			assertEquals(tag.matcher(raw).replaceAll(""), doc.toString());
			assertTrue(doc.toString().startsWith(titles[i] + "\n"));
			// Exactly one alignment span at offset 0 is how the first line gets centred.
			assertEquals(1, doc.getSpans(0, 1, AlignmentSpan.class).length);
			// Each line starting with "- " gets one bullet span and each line opening with a tag
			// gets one style span, so the counts from the raw text must match.
			assertEquals(count(Pattern.compile("^- ", Pattern.MULTILINE).matcher(raw)), doc.getSpans(0, doc.length(), BulletSpan.class).length);
			assertEquals(count(Pattern.compile("^<(b|t1|t2|c1|c2|i)>", Pattern.MULTILINE).matcher(raw)), doc.getSpans(0, doc.length(), StyleSpan.class).length);
			help.findViewById(R.id.btn_help_back).performClick();
			assertEquals(0, pages.getDisplayedChild());
			// Going back empties the text view, so the next document starts from nothing.
			assertEquals("", text(help, R.id.tw_help).toString());
		}
		help.findViewById(R.id.btn_help_faq).performClick();
		key(help, KeyEvent.KEYCODE_BACK);
		assertEquals(0, pages.getDisplayedChild());
		assertFalse(help.isFinishing());
		// The first BACK leaves the document for the list; only a second BACK at the list finishes
		// the screen.
		key(help, KeyEvent.KEYCODE_BACK);
		assertTrue(help.isFinishing());
	}

	/**
	 * Counts the matches the matcher still finds from its current position; no match gives 0.
	 */
	private static int count(Matcher m) {
		int n = 0;
		while (m.find()) n++;
		return n;
	}
}
