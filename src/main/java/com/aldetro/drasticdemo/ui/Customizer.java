/*
 * Lets the user drag, resize and align one or two emulated screen rectangles and nine virtual
 * control images over the display, then saves the result as a global or per-game layout. onCreate
 * works out display limits, builds the view tree through createLayout from the stored layout and
 * the emulator's current frames, and wires every button to onClick. onTouch and the seek bar serve
 * two modes: screen mode edits selectedScreen, while control-edit mode edits selectedCtrl, and
 * ctrlEditMode picks the branch. Geometry lives in each view's RelativeLayout margins and sizes
 * until captureScreenLayout or captureCtrlLayout copies it back into screenLayout or ctrlLayout
 * for saving.
 */
package com.aldetro.drasticdemo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.R;
import com.aldetro.drasticdemo.ScreenLayoutManager;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.data.ScreenRegions;
import com.aldetro.drasticdemo.data.SettingsGroups;
import com.aldetro.drasticdemo.ui.input.VirtualController;

/**
 * One instance serves as the click, touch and seek-bar listener, so each handler tells screens,
 * controls and buttons apart by view identity or id.
 */
public class Customizer extends Activity implements OnClickListener, OnTouchListener, OnSeekBarChangeListener {
	
	/**
	 * True while the tools panel is shown; onClick flips it only when a screen is selected.
	 */
	private boolean toolsOpen;
	/**
	 * True while the zoom bar is open; onTouch then moves the seek bar to match each newly touched
	 * screen.
	 */
	private boolean zoomMode;
	/**
	 * Chooses the control branch of onTouch and onProgressChanged; setCtrlEditMode is the only
	 * place that changes it.
	 */
	private boolean ctrlEditMode;
	/**
	 * Set on ACTION_DOWN when the touched view was not already selected, so the first touch only
	 * selects and MOVE events are ignored until release; every ACTION_UP clears it.
	 */
	private boolean dragSuppressed;
	/**
	 * Read in onCreate from EmulatorSettings; the swap button works only while both this and
	 * hasForGameLayout are true.
	 */
	private boolean hasDefaultLayout;
	private boolean hasForGameLayout;
	/**
	 * Title text shown before control editing started, restored when it ends.
	 */
	private String savedTitle;
	
	/**
	 * Largest screen height in pixels and the value seek-bar progress 1000 maps to; layout type 2
	 * uses three quarters of screenMetrics.left, other types screenMetrics.top.
	 */
	private float maxScreenSize;
	/**
	 * Width divided by height for resized screens: 256/192 except for layout type 4, which takes
	 * the display's own ratio.
	 */
	private float aspectRatio;
	/**
	 * Upper bound for a control's width in setCtrlScale, set to screenMetrics.left.
	 */
	private float maxWidth;
	/**
	 * Seek-bar progress that gives the 96-pixel minimum height; with maxScreenSize 720 it is (96 /
	 * 720) * 1000 = 133. toggleFullScale returns to it.
	 */
	private int defaultZoomProgress;
	/**
	 * Comes from the "LAYOUT" intent extra; it picks orientation, snap axis and which tools are
	 * shown, and is written back into the intent on save.
	 */
	private int layoutType;
	
	/**
	 * Which stored layout is being edited; swap and delete change it and reload the matching
	 * geometry.
	 */
	private SaveScope layoutMode;
	
	/**
	 * Panels are looked up by id in onCreate after createLayout; ctrlMenuRight is null-checked at
	 * every use, as findViewById returns null when the inflated layout has no such view.
	 */
	private LinearLayout bottomBar;
    private LinearLayout zoomBar;
    private LinearLayout toolsPanel;
    private LinearLayout savePanel;
    private LinearLayout ctrlMenu;
    private LinearLayout ctrlMenuRight;
    private LinearLayout abxyPanel;
    private LinearLayout enablePanel;
    /**
     * screenView always exists after createLayout; secondScreenView only when the stored regions
     * have a secondary, and selectedScreen points at one of them or is null.
     */
    private LinearLayout screenView = null;
    private LinearLayout secondScreenView = null;
    private LinearLayout selectedScreen = null;
    private RelativeLayout rootLayout;
    
    /**
     * Loads, computes and saves layouts; ctrlLayout and screenLayout hold the objects it hands
     * out, which save copies back into it.
     */
    private ScreenLayoutManager layoutStore;
    private SettingsGroups ctrlLayout;
    private ScreenRegions screenLayout;
    
    /**
     * From DebugLog.getScreenMetrics; left and top act as the pixel width and height limits for
     * every drag, resize and alignment.
     */
    private IntBounds screenMetrics;
    
    /**
     * The nine control images share one layout resource and differ only in background and tag;
     * selectedCtrl names the one last touched in control-edit mode.
     */
    private ImageView dpadView = null;
    private ImageView buttonsView = null;
    private ImageView leftShoulderView = null;
    private ImageView rightShoulderView = null;
    private ImageView selectView = null;
    private ImageView startView = null;
    private ImageView extra1View = null;
    private ImageView extra2View = null;
    private ImageView extra3View = null;
    private ImageView selectedCtrl = null;
    
    /**
     * Grid drawn over the whole display, visible only in control-edit mode.
     */
    private GridOverlayView overlay = null;
    
    /**
     * Snap step in pixels; onCreate resets both to 20, or 16 when the display size is not a
     * multiple of 20.
     */
    static int gridWidth = 20;
    static int gridHeight = 20;
    
    /**
     * Indexed by multiple minus one, so index 0 is 1x; onCreate hides the buttons whose height
     * would exceed maxScreenSize.
     */
    private static final int zoomButtonIds[] = { 
    	R.id.btn_tool_1x, R.id.btn_tool_2x, R.id.btn_tool_3x, R.id.btn_tool_4x, 
    	R.id.btn_tool_5x, R.id.btn_tool_6x, R.id.btn_tool_7x, R.id.btn_tool_8x
    };
    
    /**
     * Expresses a view's height in thousandths of maxScreenSize, the seek bar's scale: height 360
     * with maxScreenSize 720 gives 500. A null view gives 0.
     */
    private int getScalePermille(View view) {
    	int scale = 0;
    	if (view != null) {
    		scale = (int) ((view.getHeight() / maxScreenSize) * 1000);
    	}
    	return scale;
    }
    
	@SuppressLint("NewApi")
	private void setViewAlpha(View v, float alpha) {
    	if (android.os.Build.VERSION.SDK_INT >= 11) { 
    		try { v.setAlpha(alpha); } catch (Exception ex) { }
		}
    }
    
    /**
     * Snaps the view's centre, not its top-left corner, to the nearest grid point. With grid 20,
     * width 100 and leftMargin 137 the centre is 187, rounds down to 180 and the margin becomes
     * 130; a centre of 191 rounds up to 200. A remainder of exactly half the grid rounds down,
     * since the test is strictly greater.
     */
    private void snapToGrid(ImageView view) {
    	if (view != null) {
    		LayoutParams params = (LayoutParams) view.getLayoutParams();
    		int xOffset = params.width / 2;
    		int yOffset = params.height / 2;
    		int centerX = params.leftMargin + xOffset;
    		int centerY = params.topMargin + yOffset;
    		int alignedX = (centerX / gridWidth) * gridWidth;
    		int alignedY = (centerY / gridHeight) * gridHeight;
    		
    		if ((centerX - alignedX) > (gridWidth / 2)) {
    			alignedX += gridWidth;
    		}
    		if ((centerY - alignedY) > (gridHeight / 2)) {
    			alignedY += gridHeight;
    		}
    		
    		params.leftMargin = alignedX - xOffset;
    		params.topMargin = alignedY - yOffset;
    		view.setLayoutParams(params);
    	}
    }
	
	/**
	 * Stores the flag in the view's DragState tag, so the tag set in createLayout must already be
	 * there; captureCtrlLayout later reads it back.
	 */
	private void setCtrlEnabled(ImageView view, boolean enabled) {
		DragState state = (DragState) view.getTag();
		state.enabled = enabled;
		view.setTag(state);
	}

	/**
	 * Snaps target to the other screen along one axis when close: horizontally for layout type 2,
	 * vertically otherwise, within 5% of the other's size. Centre wins over the start edge, which
	 * wins over the end edge. Other width 600 at 60 gives zone 30 and centre 360; a 500-wide
	 * target at 100 has centre 350, so deltas are 10, 40 and 60 and its margin becomes 110.
	 */
	private void alignToNeighbor(LinearLayout other, LinearLayout target) {
		if ((other != null) && (target != null)) {
	    	LayoutParams otherParams = (LayoutParams) other.getLayoutParams();
	    	LayoutParams params = (LayoutParams) target.getLayoutParams();
	    	
	    	if (layoutType == 2) {
		    	int snapZone = (int) ((float) otherParams.width * 0.05f);
		    	int otherCenter = otherParams.leftMargin + otherParams.width / 2;
		    	int screenCenter = params.leftMargin + params.width / 2;
		    	int otherRight = otherParams.leftMargin + otherParams.width;
		    	int screenRight = params.leftMargin + params.width;
		    	int deltaCenter = Math.abs(otherCenter - screenCenter);
		    	int deltaLeft = Math.abs(otherParams.leftMargin - params.leftMargin);
		    	int deltaRight = Math.abs(otherRight - screenRight);
		    	
		    	if ((deltaCenter < snapZone) && (deltaCenter < deltaLeft) && (deltaCenter < deltaRight)) {
		    		params.leftMargin = otherCenter - params.width / 2;
		    	}
		    	else if ((deltaLeft < snapZone) && (deltaLeft < deltaRight)) {
		    		params.leftMargin = otherParams.leftMargin;
		    	}
		    	else if (deltaRight < snapZone) {
		    		params.leftMargin = otherRight - params.width;
		    	}
		    	
		    	// After snapping, the far edge is pulled inside the display and the margin floored
		    	// at 0, so a target wider than the display ends at 0.
		    	if ((params.leftMargin + params.width) >= screenMetrics.left) {
		    		params.leftMargin = screenMetrics.left - params.width;
		    	}
		    	
		    	if (params.leftMargin < 0) {
		    		params.leftMargin = 0;
		    	}
	    	}
	    	else {
	    		int snapZone = (int) ((float) otherParams.height * 0.05f);
		    	int otherCenter = otherParams.topMargin + otherParams.height / 2;
		    	int screenCenter = params.topMargin + params.height / 2;
		    	int otherBottom = otherParams.topMargin + otherParams.height;
		    	int screenBottom = params.topMargin + params.height;
		    	int deltaCenter = Math.abs(otherCenter - screenCenter);
		    	int deltaTop = Math.abs(otherParams.topMargin - params.topMargin);
		    	int deltaBottom = Math.abs(otherBottom - screenBottom);
		    	
		    	if ((deltaCenter < snapZone) && (deltaCenter < deltaTop) && (deltaCenter < deltaBottom)) {
		    		params.topMargin = otherCenter - params.height / 2;
		    	}
		    	else if ((deltaTop < snapZone) && (deltaTop < deltaBottom)) {
		    		params.topMargin = otherParams.topMargin;
		    	}
		    	else if (deltaBottom < snapZone) {
		    		params.topMargin = otherBottom - params.height;
		    	}

		    	// Same clamp on the vertical axis: the bottom edge is kept inside the display,
		    	// then the margin floored at 0.
		    	if ((params.topMargin + params.height) >= screenMetrics.top) {
		    		params.topMargin = screenMetrics.top - params.height;
		    	}
		    	
		    	if (params.topMargin < 0) {
		    		params.topMargin = 0;
		    	}
	    	}
	    	
	    	target.setLayoutParams(params);
		}
	}
	
	/**
	 * Pushes a control layout into the views: enabled flags into tags, sizes and margins into
	 * layout params, and the four ABXY flags into their checkboxes. Visibility is left alone.
	 * onCreate, loadLayout, resetLayout, cancel and the default-controls button all rely on it.
	 */
	private void applyCtrlLayout(SettingsGroups layout) {
		LayoutParams dpadParams = (LayoutParams) dpadView.getLayoutParams();
		LayoutParams buttonsParams = (LayoutParams) buttonsView.getLayoutParams();
		LayoutParams lbParams = (LayoutParams) leftShoulderView.getLayoutParams();
		LayoutParams rbParams = (LayoutParams) rightShoulderView.getLayoutParams();
		LayoutParams startParams = (LayoutParams) startView.getLayoutParams();
		LayoutParams selectParams = (LayoutParams) selectView.getLayoutParams();
		LayoutParams extra1Params = (LayoutParams) extra1View.getLayoutParams();
		LayoutParams extra2Params = (LayoutParams) extra2View.getLayoutParams();
		LayoutParams extra3Params = (LayoutParams) extra3View.getLayoutParams();
		
		setCtrlEnabled(dpadView, layout.dpad.enabled);
		setCtrlEnabled(buttonsView, layout.buttons.enabled);
		setCtrlEnabled(leftShoulderView, layout.leftShoulder.enabled);
		setCtrlEnabled(rightShoulderView, layout.rightShoulder.enabled);
		setCtrlEnabled(startView, layout.start.enabled);
		setCtrlEnabled(selectView, layout.select.enabled);
		setCtrlEnabled(extra1View, layout.extra1.enabled);
		setCtrlEnabled(extra2View, layout.extra2.enabled);
		setCtrlEnabled(extra3View, layout.extra3.enabled);

		// The dpad and button cluster are drawn square from their stored width.
		dpadParams.width = dpadParams.height = layout.dpad.width;
		buttonsParams.width = buttonsParams.height = layout.buttons.width;
		lbParams.width = layout.leftShoulder.width;
		lbParams.height = layout.leftShoulder.height;
		rbParams.width = layout.rightShoulder.width;
		rbParams.height = layout.rightShoulder.height;
		dpadParams.leftMargin = layout.dpad.x;
		dpadParams.topMargin = layout.dpad.y;
		// The buttons group stores its centre, so half its size is taken off to get the top-left
		// margin; captureCtrlLayout adds it back.
		buttonsParams.leftMargin = layout.buttons.x - layout.buttons.width / 2;
		buttonsParams.topMargin = layout.buttons.y - layout.buttons.height / 2;
		lbParams.leftMargin = layout.leftShoulder.x;
		lbParams.topMargin = layout.leftShoulder.y;
		rbParams.leftMargin = layout.rightShoulder.x;
		rbParams.topMargin = layout.rightShoulder.y;
		selectParams.width = layout.select.width;
		selectParams.height = layout.select.height;
		selectParams.leftMargin = layout.select.x;
		selectParams.topMargin = layout.select.y;
		startParams.width = layout.start.width;
		startParams.height = layout.start.height;
		startParams.leftMargin = layout.start.x;
		startParams.topMargin = layout.start.y;
		extra1Params.width = layout.extra1.width;
		extra1Params.height = layout.extra1.height;
		extra1Params.leftMargin = layout.extra1.x;
		extra1Params.topMargin = layout.extra1.y;
		extra2Params.width = layout.extra2.width;
		extra2Params.height = layout.extra2.height;
		extra2Params.leftMargin = layout.extra2.x;
		extra2Params.topMargin = layout.extra2.y;
		extra3Params.width = layout.extra3.width;
		extra3Params.height = layout.extra3.height;
		extra3Params.leftMargin = layout.extra3.x;
		extra3Params.topMargin = layout.extra3.y;

		dpadView.setLayoutParams(dpadParams);
		buttonsView.setLayoutParams(buttonsParams);
		leftShoulderView.setLayoutParams(lbParams);
		rightShoulderView.setLayoutParams(rbParams);
		selectView.setLayoutParams(selectParams);
		startView.setLayoutParams(startParams);
		extra1View.setLayoutParams(extra1Params);
		extra2View.setLayoutParams(extra2Params);
		extra3View.setLayoutParams(extra3Params);
		
		((CheckBox) findViewById(R.id.editor_abxy_a)).setChecked(layout.showA);
		((CheckBox) findViewById(R.id.editor_abxy_b)).setChecked(layout.showB);
		((CheckBox) findViewById(R.id.editor_abxy_x)).setChecked(layout.showX);
		((CheckBox) findViewById(R.id.editor_abxy_y)).setChecked(layout.showY);
	}

	/**
	 * Writes the on-screen rectangles back: the primary screen's, and the secondary's when
	 * present. loadLayout and resetLayout read the same fields.
	 */
	private void captureScreenLayout(ScreenRegions layout) {
		if (layout != null) {
			LayoutParams mainParams = (LayoutParams) this.screenView.getLayoutParams();
			
			layout.primary.x = mainParams.leftMargin;
			layout.primary.y = mainParams.topMargin;
			layout.primary.width = mainParams.width;
			layout.primary.height = mainParams.height;
			
			if (layout.hasSecondary && (secondScreenView != null)) {
		    	LayoutParams subParams = (LayoutParams) this.secondScreenView.getLayoutParams();
		  
		    	layout.secondary.x = subParams.leftMargin;
		    	layout.secondary.y = subParams.topMargin;
		    	layout.secondary.width = subParams.width;
		    	layout.secondary.height = subParams.height;
		    }
		}
  	}

	/**
	 * Moves selectedScreen to a display edge or the centre without resizing; Right and Bottom
	 * place the far edge on the display edge, and Center splits the leftover space with integer
	 * halving.
	 */
	private void applyAlignment(Anchor anchor) {
		if (selectedScreen != null) {
			LayoutParams params = (LayoutParams) selectedScreen.getLayoutParams();

			switch (anchor) {
			case Top:
				params.topMargin = 0;
				break;
			case Left:
				params.leftMargin = 0;
				break;
			case Center:
				params.topMargin = (screenMetrics.top - params.height) / 2;
				params.leftMargin = (screenMetrics.left - params.width) / 2;
				break;
			case Right:
				params.leftMargin = screenMetrics.left - params.width;
				break;
			case Bottom:
				params.topMargin = screenMetrics.top - params.height;
				break;
			default:
				break;
			}

			selectedScreen.setLayoutParams(params);

		}
	
	}

	/**
	 * Posts through runOnUiThread, so it can be called from any thread.
	 */
	private void showToast(String message) {
    	runOnUiThread(new ToastRunnable(this, message));
    }
    
    /**
     * Reloads the global or per-game layout from the store and applies it to both screens and all
     * controls, dropping unsaved edits. The secondary is touched only when the regions have one,
     * which is also when createLayout made secondScreenView.
     */
    private void loadLayout(boolean forGame) {
    	layoutStore.loadLayout(layoutType, forGame);
    	ctrlLayout = layoutStore.getLayout();
    	screenLayout = layoutStore.getRegions();

    	LayoutParams mainParams = (LayoutParams) this.screenView.getLayoutParams();
    	mainParams.leftMargin = screenLayout.primary.x;
    	mainParams.topMargin = screenLayout.primary.y;
    	mainParams.width = screenLayout.primary.width;
    	mainParams.height = screenLayout.primary.height;
    	this.screenView.setLayoutParams(mainParams);

    	if (screenLayout.hasSecondary) {
    		LayoutParams subParams = (LayoutParams)this.secondScreenView.getLayoutParams();
    		subParams.leftMargin = screenLayout.secondary.x;
    		subParams.topMargin = screenLayout.secondary.y;
    		subParams.width = screenLayout.secondary.width;
    		subParams.height = screenLayout.secondary.height;
    		this.secondScreenView.setLayoutParams(subParams);
    	}

    	applyCtrlLayout(ctrlLayout);
    }

    /**
     * Maps progress 0 to 1000 linearly onto a height up to maxScreenSize, floored at 96 pixels,
     * and derives width from aspectRatio. With maxScreenSize 720, progress 500 gives 360 by 480;
     * progress 100 gives 72, raised to 96 by 128. Returns false for no selection or out-of-range
     * progress, and onProgressChanged then resyncs the bar.
     */
    private boolean setScreenZoom(int progress) {
    	boolean result = false;
    	
    	if ((selectedScreen != null) && (progress >= 0) && (progress <= 1000)) {
    		LayoutParams params = (LayoutParams) selectedScreen.getLayoutParams();
    		float prev = params.height;
    		float scale = ((float)progress / (float)1000) * maxScreenSize;
    		
    		if (scale < 96.0f) {
    			scale = 96.0f;
    		}

    		if (scale > maxScreenSize) {
    			scale = maxScreenSize;
    		}

    		// Dividing by the previous height and multiplying back leaves the target height, so
    		// the previous size does not affect the result.
    		scale = scale / prev;
    		params.height = (int)(prev * scale);
    		params.width = (int)((prev * scale) * aspectRatio);

    		// Growing can push the far edge past the display, so the margin is pulled back to keep
    		// the right and bottom edges inside.
    		if ((params.leftMargin + params.width) > screenMetrics.left) {
    			params.leftMargin = screenMetrics.left - params.width;
    		}

    		if ((params.topMargin + params.height) > screenMetrics.top) {
    			params.topMargin = screenMetrics.top - params.height;
    		}
    		
    		selectedScreen.setLayoutParams(params);
    		result = true;
    	}

    	return result;
    }

    /**
     * Width per unit of height for each control shape: the shoulder buttons and start/select are
     * wider than tall, and every other control is square at 1.
     */
    private float getCtrlScale(View view) {
    	float scale = 1.0f;
    	
    	if ((view == leftShoulderView) || (view == rightShoulderView)) {
    		scale = 3.030303f;
    	}
    	else if ((view == startView) || (view == selectView)) {
    		scale = 1.923077f;
    	}
    	
    	return scale;
    }
    
    /**
     * Switches between screen editing and control editing. Entering hides the screen panels, shows
     * the control menus, all nine controls at 0.6 alpha and the grid, and dims screens to 0.2.
     * Leaving hides controls and grid and restores screen alpha. Neither branch saves or discards
     * control edits; the OK and cancel handlers do that around this call.
     */
    private void setCtrlEditMode(boolean enabled) {
    	if (enabled) {
    		ctrlEditMode = true;
    		bottomBar.setVisibility(View.INVISIBLE);
    		abxyPanel.setVisibility(View.INVISIBLE);
    		savePanel.setVisibility(View.INVISIBLE);
    		ctrlMenu.setVisibility(View.VISIBLE);
    		
    		if (ctrlMenuRight != null) {
    			ctrlMenuRight.setVisibility(View.VISIBLE);
    		}
    		
    		enablePanel.setVisibility(View.INVISIBLE);
    		toolsPanel.setVisibility(View.INVISIBLE);
    		
    		dpadView.setVisibility(View.VISIBLE);
    		buttonsView.setVisibility(View.VISIBLE);
            leftShoulderView.setVisibility(View.VISIBLE);
            rightShoulderView.setVisibility(View.VISIBLE);
            selectView.setVisibility(View.VISIBLE);
            startView.setVisibility(View.VISIBLE);
            extra1View.setVisibility(View.VISIBLE);
            extra2View.setVisibility(View.VISIBLE);
            extra3View.setVisibility(View.VISIBLE);
            
            setViewAlpha(dpadView, 0.6f);
    		setViewAlpha(buttonsView, 0.6f);
    		setViewAlpha(leftShoulderView, 0.60f);
    		setViewAlpha(rightShoulderView, 0.60f);
    		setViewAlpha(startView, 0.60f);
    		setViewAlpha(selectView, 0.60f);
    		setViewAlpha(extra1View, 0.60f);
    		setViewAlpha(extra2View, 0.60f);
    		setViewAlpha(extra3View, 0.60f);
    		
    		setViewAlpha(screenView, 0.2f);
    		setViewAlpha(secondScreenView, 0.2f);
    		
    		overlay.setVisibility(View.VISIBLE);
    		
    		// The title is kept before it is replaced so that leaving the mode can restore it.
    		savedTitle = ((TextView)findViewById(R.id.custom_title)).getText().toString();
    		((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_ctrlheader));
    	}
    	else {
    		ctrlEditMode = false;
    		bottomBar.setVisibility(View.VISIBLE);
    		ctrlMenu.setVisibility(View.INVISIBLE);
    		
    		if (ctrlMenuRight != null) {
    			ctrlMenuRight.setVisibility(View.INVISIBLE);
    		}
    		
    		abxyPanel.setVisibility(View.INVISIBLE);
    		enablePanel.setVisibility(View.INVISIBLE);
    		
    		dpadView.setVisibility(View.INVISIBLE);
    		buttonsView.setVisibility(View.INVISIBLE);
            leftShoulderView.setVisibility(View.INVISIBLE);
            rightShoulderView.setVisibility(View.INVISIBLE);
            selectView.setVisibility(View.INVISIBLE);
            startView.setVisibility(View.INVISIBLE);
            extra1View.setVisibility(View.INVISIBLE);
            extra2View.setVisibility(View.INVISIBLE);
            extra3View.setVisibility(View.INVISIBLE);
            
            setViewAlpha(screenView, 0.4f);
    		setViewAlpha(secondScreenView, 0.4f);
    		
    		// The screen still selected from screen mode is highlighted again as it is left.
    		if (selectedScreen != null) {
    			setViewAlpha(selectedScreen, 0.7f);
    		}
    		
    		overlay.setVisibility(View.INVISIBLE);
    		
    		((TextView)findViewById(R.id.custom_title)).setText(savedTitle);
    	}
    }
    
    /**
     * Sets the selected control's height from progress like setScreenZoom, but with a 32-pixel
     * floor, then its width as height times getCtrlScale. With maxScreenSize 720, progress 250
     * gives height 180; a shoulder becomes 545 wide, start 346 and the dpad 180. Returns false for
     * no selection or out-of-range progress.
     */
    private boolean setCtrlScale(int progress) {
    	boolean result = false;
    	
    	if ((selectedCtrl != null) && (progress >= 0) && (progress <= 1000)) {
    		LayoutParams params = (LayoutParams) selectedCtrl.getLayoutParams();
    		float ratio = getCtrlScale(selectedCtrl);
    		float scale = ((float)progress / (float)1000) * maxScreenSize;
    		float hpx;
    		float wpx;

    		if (scale < 32.0f) {
    			scale = 32.0f;
    		}
    		else if (scale > maxScreenSize) {
    			scale = maxScreenSize;
    		}

    		hpx = scale;
    		wpx = scale * ratio;
    		
    		// Width is held between 32 pixels and maxWidth, and height is recomputed from it so
    		// the control keeps its shape.
    		if (wpx < 32.0f) {
    			wpx = 32.0f;
    			hpx = wpx / ratio;
    		}
    		else if (wpx > maxWidth) {
    			wpx =  maxWidth;
    			hpx = wpx / ratio;
    		}
    		
    		params.height = (int)hpx;
    		params.width = (int)wpx;

    		if ((params.leftMargin + params.width) > screenMetrics.left) {
    			params.leftMargin = screenMetrics.left - params.width;
    		}

    		if ((params.topMargin + params.height) > screenMetrics.top) {
    			params.topMargin = screenMetrics.top - params.height;
    		}

    		selectedCtrl.setLayoutParams(params);
    		result = true;
    	}
    	
    	return result;
    }

    /**
     * Builds the whole editing view tree from the stored per-game layout: grid overlay, a screen
     * view per region showing the emulator's current frames, and nine hidden control images.
     * Children are added in that order, so in the RelativeLayout controls draw over screens and
     * the grid lies under both. Any exception makes it return null.
     */
    private RelativeLayout createLayout() {
		RelativeLayout result;
		
		try {
			result = (RelativeLayout) getLayoutInflater().inflate(R.layout.customizer, null, false);
			layoutStore.loadLayout(layoutType, true);
			ctrlLayout = layoutStore.getLayout();
			screenLayout = layoutStore.getRegions();
			
			// The overlay covers the whole display from the origin and stays hidden until
			// control-edit mode.
			overlay = new GridOverlayView(this, this);
			LayoutParams params = new RelativeLayout.LayoutParams(screenMetrics.left, screenMetrics.top);
			
			params.topMargin = 0;
			params.leftMargin = 0;
			
			result.addView(overlay, params);
			overlay.setVisibility(View.INVISIBLE);
			
			// The two 256 x 192 buffers are filled by the emulator and become ARGB bitmaps; the
			// swap setting decides which image the primary view shows.
			int[] buf1 = new int[256 * 192];
			int[] buf2 = new int[256 * 192];
			boolean swapped = EmulatorSettings.isScreenSwap(getApplicationContext());
			
			DraSticJNI.getScreenBuffers(buf1, buf2);
			
			Bitmap image1 = Bitmap.createBitmap(buf1, 256, 192, Bitmap.Config.ARGB_8888);
			BitmapDrawable drawable1 = new BitmapDrawable(getResources(), image1);
			
			Bitmap image2 = Bitmap.createBitmap(buf2, 256, 192, Bitmap.Config.ARGB_8888);
			BitmapDrawable drawable2 = new BitmapDrawable(getResources(), image2);
			
			// Screen views get their touch listener here and start at 0.4 alpha, the unselected
			// level used in onTouch.
			screenView = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_screen, null, false);
			((ImageView)screenView.findViewById(R.id.layoutscreenimg)).setBackgroundDrawable(swapped ? drawable2 : drawable1);
			LayoutParams mainParams = new RelativeLayout.LayoutParams(screenLayout.primary.width, screenLayout.primary.height);
			mainParams.leftMargin = screenLayout.primary.x;
			mainParams.topMargin = screenLayout.primary.y;
			result.addView(screenView, mainParams);
			screenView.setOnTouchListener(this);
			setViewAlpha(screenView, 0.4f);
			
			// With no secondary region there is only one screen, so it is selected at once and the
			// tools work without a tap.
			if (screenLayout.hasSecondary) {
				secondScreenView = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_screen, null, false);
				((ImageView)secondScreenView.findViewById(R.id.layoutscreenimg)).setBackgroundDrawable(swapped ? drawable1 : drawable2);
				LayoutParams subParams = new RelativeLayout.LayoutParams(screenLayout.secondary.width, screenLayout.secondary.height);
				subParams.leftMargin = screenLayout.secondary.x;
				subParams.topMargin = screenLayout.secondary.y;
				result.addView(secondScreenView, subParams);
				secondScreenView.setOnTouchListener(this);
				setViewAlpha(secondScreenView, 0.4f);
			}
			else {
				selectedScreen = screenView;
				secondScreenView = null;
			}

			// Each control gets a fresh inflation of the same resource so it has its own layout
			// params and tag.
			dpadView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			buttonsView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			leftShoulderView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			rightShoulderView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			selectView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			startView = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			extra1View = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			extra2View = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
			extra3View = (ImageView) getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);

			// Each tag holds the control's drag state and enabled flag. Select and start read
			// their own groups, matching applyCtrlLayout.
			dpadView.setTag(new DragState(this, this.ctrlLayout.dpad.enabled));
			buttonsView.setTag(new DragState(this, this.ctrlLayout.buttons.enabled));
			leftShoulderView.setTag(new DragState(this, this.ctrlLayout.leftShoulder.enabled));
			rightShoulderView.setTag(new DragState(this, this.ctrlLayout.rightShoulder.enabled));
			selectView.setTag(new DragState(this, this.ctrlLayout.select.enabled));
			startView.setTag(new DragState(this, this.ctrlLayout.start.enabled));
			extra1View.setTag(new DragState(this, this.ctrlLayout.extra1.enabled));
			extra2View.setTag(new DragState(this, this.ctrlLayout.extra2.enabled));
			extra3View.setTag(new DragState(this, this.ctrlLayout.extra3.enabled));

			((ImageView)dpadView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_dpad);
			((ImageView)buttonsView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_buttons);
			((ImageView)leftShoulderView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_l);
			((ImageView)rightShoulderView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_r);
			((ImageView)startView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_start);
			((ImageView)selectView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_select);
			((ImageView)extra1View.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra1);
			((ImageView)extra2View.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra2);
			((ImageView)extra3View.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra3);
			
			// Both shoulder views start at the left shoulder's size; onCreate calls
			// applyCtrlLayout right after this method, which gives the right shoulder its own
			// size.
			int btnSize = ctrlLayout.buttons.width;
			int dpadSize = ctrlLayout.dpad.width;
			int bWidth = ctrlLayout.leftShoulder.width;
			int bHeight = ctrlLayout.leftShoulder.height;
			int startWidth = ctrlLayout.start.width;
			int startHeight = ctrlLayout.start.height;
			int selectWidth = ctrlLayout.select.width;
			int selectHeight = ctrlLayout.select.height;
			
			LayoutParams dpadParams = new RelativeLayout.LayoutParams(dpadSize, dpadSize);
			LayoutParams buttonsParams = new RelativeLayout.LayoutParams(btnSize, btnSize);
			LayoutParams lbParams = new RelativeLayout.LayoutParams(bWidth, bHeight);
			LayoutParams rbParams = new RelativeLayout.LayoutParams(bWidth, bHeight);
			LayoutParams startParams = new RelativeLayout.LayoutParams(startWidth, startHeight);
			LayoutParams selectParams = new RelativeLayout.LayoutParams(selectWidth, selectHeight);
			LayoutParams extra1Params = new RelativeLayout.LayoutParams(ctrlLayout.extra1.width, ctrlLayout.extra1.height);
			LayoutParams extra2Params = new RelativeLayout.LayoutParams(ctrlLayout.extra2.width, ctrlLayout.extra2.height);
			LayoutParams extra3Params = new RelativeLayout.LayoutParams(ctrlLayout.extra3.width, ctrlLayout.extra3.height);
			
			dpadParams.leftMargin = ctrlLayout.dpad.x;
			dpadParams.topMargin = ctrlLayout.dpad.y;
			// As in applyCtrlLayout, the stored centre of the buttons group becomes a top-left
			// margin.
			buttonsParams.leftMargin = ctrlLayout.buttons.x - ctrlLayout.buttons.width / 2;
			buttonsParams.topMargin = ctrlLayout.buttons.y - ctrlLayout.buttons.height / 2;
			lbParams.leftMargin = ctrlLayout.leftShoulder.x;
			lbParams.topMargin = ctrlLayout.leftShoulder.y;
			rbParams.leftMargin = ctrlLayout.rightShoulder.x;
			rbParams.topMargin = ctrlLayout.rightShoulder.y;
			startParams.leftMargin = ctrlLayout.start.x;
			startParams.topMargin = ctrlLayout.start.y;
			selectParams.leftMargin = ctrlLayout.select.x;
			selectParams.topMargin = ctrlLayout.select.y;
			extra1Params.leftMargin = ctrlLayout.extra1.x;
			extra1Params.topMargin = ctrlLayout.extra1.y;
			extra2Params.leftMargin = ctrlLayout.extra2.x;
			extra2Params.topMargin = ctrlLayout.extra2.y;
			extra3Params.leftMargin = ctrlLayout.extra3.x;
			extra3Params.topMargin = ctrlLayout.extra3.y;
			
			result.addView(dpadView, dpadParams);
			result.addView(buttonsView, buttonsParams);
			result.addView(leftShoulderView, lbParams);
			result.addView(rightShoulderView, rbParams);
			result.addView(selectView, selectParams);
			result.addView(startView, startParams);
			result.addView(extra1View, extra1Params);
			result.addView(extra2View, extra2Params);
			result.addView(extra3View, extra3Params);
			
			dpadView.setOnTouchListener(this);
			buttonsView.setOnTouchListener(this);
			leftShoulderView.setOnTouchListener(this);
			rightShoulderView.setOnTouchListener(this);
			selectView.setOnTouchListener(this);
			startView.setOnTouchListener(this);
			extra1View.setOnTouchListener(this);
			extra2View.setOnTouchListener(this);
			extra3View.setOnTouchListener(this);
			
			// Controls stay hidden until setCtrlEditMode shows them.
			dpadView.setVisibility(View.INVISIBLE);
			buttonsView.setVisibility(View.INVISIBLE);
            leftShoulderView.setVisibility(View.INVISIBLE);
            rightShoulderView.setVisibility(View.INVISIBLE);
            selectView.setVisibility(View.INVISIBLE);
            startView.setVisibility(View.INVISIBLE);
            extra1View.setVisibility(View.INVISIBLE);
            extra2View.setVisibility(View.INVISIBLE);
            extra3View.setVisibility(View.INVISIBLE);
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}

    /**
     * Double-tap action: a screen below 95% of maxScreenSize goes to full size, otherwise back to
     * the 96-pixel default, and the seek bar follows. It resizes selectedScreen, which onTouch set
     * to the tapped view on ACTION_DOWN.
     */
    private void toggleFullScale(View view) {
    	int scale = getScalePermille(view);

    	if (scale < 950) {
			setScreenZoom(1000);
			((SeekBar)findViewById(R.id.sb_screensize)).setProgress(1000);
    	}
    	else {
			setScreenZoom(defaultZoomProgress);
			((SeekBar)findViewById(R.id.sb_screensize)).setProgress(defaultZoomProgress);
    	}
    }
    
    /**
     * Sets an exact 1x to 8x multiple of 256x192. When the multiple is larger than
     * maxScreenSize, the size is left unchanged but the position is still clamped and true is
     * returned.
     */
    private boolean setIntegerScale(int scale) {
    	boolean result = false;
    	
    	// With maxScreenSize 720, 3x gives 768 by 576 and is applied, while 4x needs 768 rows and
    	// leaves the size alone; onCreate hides buttons like 4x for that reason. Width is always
    	// 256 times the multiple, ignoring aspectRatio.
    	if ((selectedScreen != null) && (scale >= 1) && (scale <= 8)) {
    		LayoutParams params = (LayoutParams) selectedScreen.getLayoutParams();
    		int zoomedHeight = scale * 192;
    		int zoomedWidth = scale * 256;

    		if (zoomedHeight <= maxScreenSize) {
    			params.height = zoomedHeight;
    			params.width = zoomedWidth;
    		}

    		if ((params.leftMargin + params.width) > screenMetrics.left) {
    			params.leftMargin = screenMetrics.left - params.width;
    		}
    		
    		if ((params.topMargin + params.height) > screenMetrics.top) {
    			params.topMargin = screenMetrics.top - params.height;
    		}
    		
			selectedScreen.setLayoutParams(params);
    		result = true;
    	}
    	
    	return result;
    }
    
    /**
     * Recomputes the built-in default geometry for this layout type and applies it to screens and
     * controls; nothing is stored until a save button is pressed.
     */
    private void resetLayout() {
		layoutStore.computeLayout(layoutType);
		screenLayout = layoutStore.getRegions();

		LayoutParams mainParams = (LayoutParams) screenView.getLayoutParams();
		mainParams.leftMargin = screenLayout.primary.x;
		mainParams.topMargin = screenLayout.primary.y;
		mainParams.width = screenLayout.primary.width;
		mainParams.height = screenLayout.primary.height;
		screenView.setLayoutParams(mainParams);

		if (screenLayout.hasSecondary) {
			LayoutParams subParams = (LayoutParams) secondScreenView.getLayoutParams();
			subParams.leftMargin = screenLayout.secondary.x;
			subParams.topMargin = screenLayout.secondary.y;
			subParams.width = screenLayout.secondary.width;
			subParams.height = screenLayout.secondary.height;
			secondScreenView.setLayoutParams(subParams);
		}

		ctrlLayout = layoutStore.getLayout();
		applyCtrlLayout(ctrlLayout);
    }
    
	/**
	 * Copies current view geometry, tag enabled flags and ABXY checkbox states into ctrlLayout,
	 * the inverse of applyCtrlLayout. Only the control OK button calls it, so cancel can reapply
	 * ctrlLayout to drop the drags.
	 */
	private void captureCtrlLayout() {
		LayoutParams dpadParams = (LayoutParams) dpadView.getLayoutParams();
		LayoutParams buttonsParams = (LayoutParams) buttonsView.getLayoutParams();
		LayoutParams lbParams = (LayoutParams) leftShoulderView.getLayoutParams();
		LayoutParams rbParams = (LayoutParams) rightShoulderView.getLayoutParams();
		LayoutParams selectParams = (LayoutParams) selectView.getLayoutParams();
		LayoutParams startParams = (LayoutParams) startView.getLayoutParams();
		LayoutParams extra1Params = (LayoutParams) extra1View.getLayoutParams();
		LayoutParams extra2Params = (LayoutParams) extra2View.getLayoutParams();
		LayoutParams extra3Params =(LayoutParams) extra3View.getLayoutParams();

		ctrlLayout.dpad.enabled = ((DragState)dpadView.getTag()).enabled;
		ctrlLayout.buttons.enabled = ((DragState)buttonsView.getTag()).enabled;
		ctrlLayout.leftShoulder.enabled = ((DragState)leftShoulderView.getTag()).enabled;
		ctrlLayout.rightShoulder.enabled = ((DragState)rightShoulderView.getTag()).enabled;
		ctrlLayout.start.enabled = ((DragState)startView.getTag()).enabled;
		ctrlLayout.select.enabled = ((DragState)selectView.getTag()).enabled;
		ctrlLayout.extra1.enabled = ((DragState)extra1View.getTag()).enabled;
		ctrlLayout.extra2.enabled = ((DragState)extra2View.getTag()).enabled;
		ctrlLayout.extra3.enabled = ((DragState)extra3View.getTag()).enabled;

		ctrlLayout.dpad.x = dpadParams.leftMargin;
		ctrlLayout.dpad.y = dpadParams.topMargin;
		ctrlLayout.dpad.width = dpadParams.width;
		ctrlLayout.dpad.height = dpadParams.height;
		ctrlLayout.leftShoulder.x = lbParams.leftMargin;
		ctrlLayout.leftShoulder.y = lbParams.topMargin;
		ctrlLayout.leftShoulder.width = lbParams.width;
		ctrlLayout.leftShoulder.height = lbParams.height;
		ctrlLayout.rightShoulder.x = rbParams.leftMargin;
		ctrlLayout.rightShoulder.y = rbParams.topMargin;
		ctrlLayout.rightShoulder.width = rbParams.width;
		ctrlLayout.rightShoulder.height = rbParams.height;
		ctrlLayout.select.x = selectParams.leftMargin;
		ctrlLayout.select.y = selectParams.topMargin;
		ctrlLayout.select.width = selectParams.width;
		ctrlLayout.select.height = selectParams.height;
		ctrlLayout.start.x = startParams.leftMargin;
		ctrlLayout.start.y = startParams.topMargin;
		ctrlLayout.start.width = startParams.width;
		ctrlLayout.start.height = startParams.height;
		// Converts the top-left margin back to the centre point that the buttons group
		// stores, matching applyCtrlLayout.
		ctrlLayout.buttons.x = buttonsParams.leftMargin + buttonsParams.width / 2;
		ctrlLayout.buttons.y = buttonsParams.topMargin + buttonsParams.height / 2;
		ctrlLayout.buttons.width = buttonsParams.width;
		ctrlLayout.buttons.height = buttonsParams.height;
		ctrlLayout.extra1.x = extra1Params.leftMargin;
		ctrlLayout.extra1.y = extra1Params.topMargin;
		ctrlLayout.extra1.width = extra1Params.width;
		ctrlLayout.extra1.height = extra1Params.height;
		ctrlLayout.extra2.x = extra2Params.leftMargin;
		ctrlLayout.extra2.y = extra2Params.topMargin;
		ctrlLayout.extra2.width = extra2Params.width;
		ctrlLayout.extra2.height = extra2Params.height;
		ctrlLayout.extra3.x = extra3Params.leftMargin;
		ctrlLayout.extra3.y = extra3Params.topMargin;
		ctrlLayout.extra3.width = extra3Params.width;
		ctrlLayout.extra3.height = extra3Params.height;
		ctrlLayout.showA = ((CheckBox)findViewById(R.id.editor_abxy_a)).isChecked();
		ctrlLayout.showB = ((CheckBox)findViewById(R.id.editor_abxy_b)).isChecked();
		ctrlLayout.showX = ((CheckBox)findViewById(R.id.editor_abxy_x)).isChecked();
		ctrlLayout.showY = ((CheckBox)findViewById(R.id.editor_abxy_y)).isChecked();
	}

	/**
	 * Stretches the selected screen to the full display width at margin 0; height is kept, so its
	 * aspect ratio changes.
	 */
	private void fillWidth() {
		if (selectedScreen != null) {
			LayoutParams params = (LayoutParams) selectedScreen.getLayoutParams();
			params.width = screenMetrics.left;
			params.leftMargin = 0;
			selectedScreen.setLayoutParams(params);
		}
	}

	/**
	 * Stretches the selected screen vertically. For layout type 2 it fills the space above or
	 * below the other screen with a one-pixel gap: other top 500 and selected top 100 give top 0
	 * and height 499. Other types take the whole display height. The new size is applied only if
	 * both sides are at least 10 pixels.
	 */
	private void fillHeight() {
		if (selectedScreen != null) {
			LayoutParams params = (LayoutParams) selectedScreen.getLayoutParams();
			
			if (layoutType == 2) {
				LayoutParams otherParams;
				if (selectedScreen == screenView) {
					otherParams = (LayoutParams) secondScreenView.getLayoutParams();
				}
				else {
					otherParams = (LayoutParams) screenView.getLayoutParams();
				}
				
				if (otherParams.topMargin >= params.topMargin) {
					params.topMargin = 0;
					params.height = otherParams.topMargin - 1;
				}
				else {
					params.topMargin = otherParams.topMargin + otherParams.height + 1;
					params.height = screenMetrics.top - params.topMargin;
				}
			}
			else {
				params.height = screenMetrics.top;
				params.topMargin = 0;
			}
			
			if ((params.height >= 10) && (params.width >= 10)) {
				selectedScreen.setLayoutParams(params);
			}
		}
	}

	/**
	 * Makes both screens the same size and stacks them, centred horizontally, with the second top
	 * at 284 scaled units below the first and total height of 476 units. For type 2 the larger
	 * takes the smaller's size: height 300 gives ratio 1.5625, total 743, and on a 1280 display
	 * tops at 268 and 711. Other types fill the display height: 720 gives 387 by 290 with the
	 * second top at 429.
	 */
	private void arrangeGap() {
		LayoutParams params = (LayoutParams) screenView.getLayoutParams();
		LayoutParams subParams = (LayoutParams) secondScreenView.getLayoutParams();
		
		if (layoutType == 2) {
			if (params.height != subParams.height) {
				if (params.height < subParams.height) {
					subParams.width = params.width;
					subParams.height = params.height;
				}
				else {
					params.width = subParams.width;
					params.height = subParams.height;
				}
			}
			
			float ratio = (float) params.height / (float) 192;
			int totalHeight = (int) ((float)476 * ratio);
			
			// When the stacked pair would be taller than the display, the ratio is recomputed from
			// the display height so both fit.
			if (totalHeight > screenMetrics.top) {
				totalHeight = screenMetrics.top;
				ratio = (float)screenMetrics.top / (float)476;
				params.width = subParams.width = (int) ((float)256 * ratio);
				params.height = subParams.height = (int) ((float)192 * ratio);
			}
			
			params.leftMargin = subParams.leftMargin = (screenMetrics.left - params.width) / 2;
			params.topMargin = (screenMetrics.top - totalHeight) / 2;
			subParams.topMargin = params.topMargin + (int)((float)284 * ratio);
		}
		else {
			float ratio = (float)screenMetrics.top / (float)476;
			params.width = subParams.width = (int) ((float)256 * ratio);
			params.height = subParams.height = (int) ((float)192 * ratio);
			params.leftMargin = subParams.leftMargin = (screenMetrics.left - params.width) / 2;
			params.topMargin = 0;
			subParams.topMargin = (int)((float)284 * ratio);
		}
		
		screenView.setLayoutParams(params);
		secondScreenView.setLayoutParams(subParams);
	}
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_layoutmenu:
			if (savePanel.getVisibility() == View.VISIBLE) {
				savePanel.setVisibility(View.INVISIBLE);
			} 
			else {
				savePanel.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_resetdefault:
			resetLayout();
			break;
		case R.id.btn_swaplayout:
			// Works only when both a global and a per-game layout exist; it flips the mode,
			// reloads that layout and relabels the button to offer the other one.
			if (hasForGameLayout && hasDefaultLayout) {
				if (layoutMode == SaveScope.Global) {
					((Button)findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editdefault));
					((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
					layoutMode = SaveScope.ForGame;
					loadLayout(true);
				} 
				else if (layoutMode == SaveScope.ForGame) {
					((Button)findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editforgame));
					((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
					layoutMode = SaveScope.Global;
					loadLayout(false);
				}
			}
			break;
		// The tools panel needs a selected screen; opening it also closes the save panel.
		case R.id.btn_custextra:
			if (selectedScreen != null) {
				toolsOpen = !toolsOpen;
	
				if (toolsOpen) {
					((Button)findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_close));
					toolsPanel.setVisibility(View.VISIBLE);
					savePanel.setVisibility(View.INVISIBLE);
				} 
				else {
					((Button)findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_open));
					toolsPanel.setVisibility(View.INVISIBLE);
				}
			} 
			else {
				showToast(getResources().getString(R.string.str_cm_selecttoast));
			}
			break;
		// Opens the zoom bar at the selected screen's current size so the first drag does not
		// jump.
		case R.id.btn_resizescreen:
			if (selectedScreen != null) {
				zoomBar.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.INVISIBLE);
				savePanel.setVisibility(View.INVISIBLE);
				((SeekBar)findViewById(R.id.sb_screensize)).setProgress(getScalePermille(selectedScreen));
				((SeekBar)findViewById(R.id.sb_screensize)).setEnabled(true);
				zoomMode = true;
			} 
			else {
				showToast(getResources().getString(R.string.str_cm_selecttoast));
			}
			break;
		case R.id.btn_resizeok:
			if (ctrlEditMode) {
				ctrlMenu.setVisibility(View.VISIBLE);
				
				if (ctrlMenuRight != null) {
					ctrlMenuRight.setVisibility(View.VISIBLE);
				}
			} 
			else {
				// With smart edit on, a screen within 5% of the other's width or height is given
				// the other's exact size and lined up on the layout's axis. Widths 390 and 400
				// differ by 0.025, so the width becomes 400. The result is then clamped inside the
				// display. Any exception skips this, and the zoom bar still closes below.
				if ((layoutType != 4) && (layoutType != 3)) { 
					// Layouts 3 and 4 are not auto-aligned to the other screen.
					
					if (EmulatorSettings.smartEdit && (selectedScreen != null)) {
						LayoutParams otherParams, screenParams;
						
						if (selectedScreen == screenView) {
							otherParams = (LayoutParams)secondScreenView.getLayoutParams();
						}
						else {
							otherParams = (LayoutParams)screenView.getLayoutParams();
						}
						
						screenParams = (LayoutParams)selectedScreen.getLayoutParams();

						try {
							float deltaWidth = (float)Math.abs(screenParams.width - otherParams.width) / (float)otherParams.width;
							float deltaHeight = (float)Math.abs(screenParams.height - otherParams.height) / (float)otherParams.height;
							
							if ((deltaWidth < 0.05f) || (deltaHeight < 0.05f)) {
								if (deltaWidth < 0.05f) {
									screenParams.width = otherParams.width;
								}

								if (deltaHeight < 0.05f) {
									screenParams.height = otherParams.height;
								}

								if (layoutType == 2) {
									screenParams.leftMargin = otherParams.leftMargin;
								}
								else {
									screenParams.topMargin = otherParams.topMargin;
								}
								
								if ((screenParams.leftMargin + screenParams.width) >= screenMetrics.left) {
									screenParams.leftMargin = screenMetrics.left - screenParams.width;
								}
								
								if (screenParams.leftMargin < 0) {
									screenParams.leftMargin = 0;
								}
								
								if ((screenParams.topMargin + screenParams.height) >= screenMetrics.top) {
									screenParams.topMargin = screenMetrics.top - screenParams.height;
								}
								
								if (screenParams.topMargin < 0) {
									screenParams.topMargin = 0;
								}
								
								selectedScreen.setLayoutParams(screenParams);
							}
						}
						catch (Exception ex) { }
					}
				}
				
				bottomBar.setVisibility(View.VISIBLE);
			}

			zoomBar.setVisibility(View.INVISIBLE);
			zoomMode = false;
			break;
		case R.id.btn_tool_top:
			applyAlignment(Anchor.Top);
			break;
		case R.id.btn_tool_left:
			applyAlignment(Anchor.Left);
			break;
		case R.id.btn_tool_center:
			applyAlignment(Anchor.Center);
			break;
		case R.id.btn_tool_right:
			applyAlignment(Anchor.Right);
			break;
		case R.id.btn_tool_bottom:
			applyAlignment(Anchor.Bottom);
			break;
		// Layout type 2 goes to full zoom, three quarters of the width; other types to progress
		// 499, just under half the display height.
		case R.id.btn_tool_50h:
			if (layoutType == 2) {
				setScreenZoom(1000);
			}
			else {
				setScreenZoom(499);
			}
			break;
		case R.id.btn_tool_50w:
			if (layoutType == 2) {
				setScreenZoom(499);
			}
			else {
				// Finds the height whose width is half the display width, as progress: 1280 by 720
				// at 4/3 gives 640 / 1.333 = 480, then 480 / 720 * 1000 = 666.
				int size = (int) ((screenMetrics.left / 2 / aspectRatio) / (float) screenMetrics.top * 1000.0f);
				setScreenZoom(size);
			}
			break;
		case R.id.btn_tool_original:
			if (layoutType == 2) {
				// Shows the screen at the handheld's own 64 x 48 mm: type 2 compares its width with
				// the display width in screenMetrics.bottom, other types its height with the
				// display height in screenMetrics.width, both in mm. A display no larger than that
				// gets full zoom.
				if (64 >= screenMetrics.bottom) {
					setScreenZoom(1000);
				}
				else {
					float ratio = 64.0f / (float)(screenMetrics.bottom);
					setScreenZoom((int)(ratio * 1000));
				}				
			}
			else {
				if (48 >= screenMetrics.width) {
					setScreenZoom(1000);
				}
				else {
					float ratio = 48.0f / (float)(screenMetrics.width);
					setScreenZoom((int)(ratio * 1000));
				}
			}
			break;
		case R.id.btn_tool_gap:
			arrangeGap();
			break;
		case R.id.btn_tool_h100:
			fillWidth();
			break;
		case R.id.btn_tool_v100:
			fillHeight();
			break;
		case R.id.btn_tool_1x:
			setIntegerScale(1);
			break;
		case R.id.btn_tool_2x:
			setIntegerScale(2);
			break;
		case R.id.btn_tool_3x:
			setIntegerScale(3);
			break;
		case R.id.btn_tool_4x:
			setIntegerScale(4);
			break;
		case R.id.btn_tool_5x:
			setIntegerScale(5);
			break;
		case R.id.btn_tool_6x:
			setIntegerScale(6);
			break;
		case R.id.btn_tool_7x:
			setIntegerScale(7);
			break;
		case R.id.btn_tool_8x:
			setIntegerScale(8);
			break;
		// The false flag saves as the global layout for this type; the per-game button below
		// passes true.
		case R.id.btn_savedefault:
			captureScreenLayout(screenLayout);
			layoutStore.copyRegions(screenLayout);
			layoutStore.copyLayout(ctrlLayout);
			layoutStore.saveLayout(false, layoutType);
			savePanel.setVisibility(View.INVISIBLE);
			getIntent().putExtra("LAYOUT", layoutType);
			finish();
			break;
		case R.id.btn_saveforgame:
			captureScreenLayout(screenLayout);
			layoutStore.copyRegions(screenLayout);
			layoutStore.copyLayout(ctrlLayout);
			layoutStore.saveLayout(true, layoutType);
			savePanel.setVisibility(View.INVISIBLE);
			this.getIntent().putExtra("LAYOUT", layoutType);
	    	finish();
			break;
		// Removes the per-game layout, disables swap and delete, then falls back to the global
		// layout if there is one, else to freshly computed geometry.
		case R.id.btn_deleteforgame:
			if (hasForGameLayout) {
				layoutStore.deleteGameLayout(layoutType);
				((Button)findViewById(R.id.btn_swaplayout)).setEnabled(false);
				((Button)findViewById(R.id.btn_swaplayout)).setTextColor(0xFF555555);
				((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
				((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
				hasForGameLayout = false;
				
				if (hasDefaultLayout) {
					((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
					layoutMode = SaveScope.Global;
					loadLayout(false);
				} 
				else {
					((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.empty));
					layoutMode = SaveScope.New;
					resetLayout();
				}
				
				savePanel.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.btn_editctrl:
			setCtrlEditMode(true);
			break;
		case R.id.btn_ctrlok:
			captureCtrlLayout();
			setCtrlEditMode(false);
			break;
		// Applies a freshly built control layout sized from the store's screen dimensions,
		// portrait for type 2. Only the views change, so cancel still returns to ctrlLayout.
		case R.id.btn_ctrldefault:
			applyCtrlLayout(VirtualController.createLayout(getApplicationContext(), layoutStore.getScreenWidth(), layoutStore.getScreenHeight(), (layoutType == 2)));
			break;
		case R.id.btn_ctrlresize:
			if (selectedCtrl != null) {
				ctrlMenu.setVisibility(View.INVISIBLE);
				
				if (ctrlMenuRight != null) {
					ctrlMenuRight.setVisibility(View.INVISIBLE);
				}

				zoomBar.setVisibility(View.VISIBLE);
				((SeekBar)findViewById(R.id.sb_screensize)).setProgress(getScalePermille(selectedCtrl));
				((SeekBar)findViewById(R.id.sb_screensize)).setEnabled(true);
				zoomMode = true;
			}
			else {
				showToast(getResources().getString(R.string.str_cm_selectctrltoast));
			}
			break;
		// Leaves control editing and reapplies ctrlLayout, undoing drags and resizes since the
		// last OK.
		case R.id.btn_ctrlcancel:
			setCtrlEditMode(false);
			applyCtrlLayout(ctrlLayout);
			break;
		// The checkbox state goes into the selected control's tag, where captureCtrlLayout picks
		// it up.
		case R.id.editor_button_enabled:
			if (selectedCtrl != null) {
				DragState state = (DragState)selectedCtrl.getTag();
				state.enabled = ((CheckBox)v).isChecked();
				selectedCtrl.setTag(state);
			}
			else {
				showToast(getResources().getString(R.string.str_cm_selectctrltoast));
			}
			break;
		}
	}

    /** Called when the activity is first created. */
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// When the activity is recreated from saved state while settings are not loaded, it
		// finishes with result code 0x1011 instead of building the UI.
		if (!EmulatorSettings.settingsLoaded && (savedInstanceState != null)) {
			setResult(0x1011);
			finish();
		}
		else {
			layoutType = getIntent().getExtras().getInt("LAYOUT");
			zoomMode = false;
			toolsOpen = false;
			ctrlEditMode = false;
			dragSuppressed = false;
			
			// Everything later, including the store and size limits, depends on these display
			// bounds, so they are read first.
			screenMetrics = DebugLog.getScreenMetrics(this);
			layoutStore = new ScreenLayoutManager(getApplicationContext(), screenMetrics.left, screenMetrics.top, false);
	    	
			// Layout type 2 runs in portrait, where height is limited by width: 720 across gives
			// 540 rows, and 540 at 4/3 is exactly 720 wide.
			if (layoutType == 2) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				maxScreenSize = (screenMetrics.left * 3) / 4;
			} 
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				maxScreenSize = screenMetrics.top;
			}

			maxWidth = screenMetrics.left;
			defaultZoomProgress = (int) ((96.0f / maxScreenSize) * 1000);

			if (layoutType == 4) {
				aspectRatio = (float) screenMetrics.left / (float) screenMetrics.top;
			} 
			else {
				aspectRatio = (float)256 / ((float)192);
			}

			gridWidth = 20;
			gridHeight = 20;
			
			// Grid 20 is kept only if it divides both display sides; 1280 by 720 keeps 20, while
			// 854 across leaves 14 and switches to 16.
			if (((screenMetrics.left % gridWidth) != 0) || ((screenMetrics.top % gridHeight) != 0)) {
				gridWidth = 16;
				gridHeight = 16;
			}
			
			// The content view must be set before the findViewById calls below, since the panels
			// and checkboxes live in the inflated tree.
			rootLayout = createLayout();
			setContentView(rootLayout);
			
			if (Build.VERSION.SDK_INT >= 19) {
				rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			
			// Corrects the controls' sizes from their own groups and sets the ABXY checkboxes.
			applyCtrlLayout(ctrlLayout);

			bottomBar = (LinearLayout) findViewById(R.id.custom_bottom_bar);
			zoomBar = (LinearLayout) findViewById(R.id.custom_zoombar);
			toolsPanel = (LinearLayout) findViewById(R.id.custom_tools);
			savePanel = (LinearLayout) findViewById(R.id.custom_save_menu);
			ctrlMenu = (LinearLayout) findViewById(R.id.custom_ctrl_menu);
			ctrlMenuRight = (LinearLayout) findViewById(R.id.custom_ctrl_menu_r);
			abxyPanel = (LinearLayout) findViewById(R.id.custom_abxy_panel);
			enablePanel = (LinearLayout) findViewById(R.id.custom_enable_panel);
			
			FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), bottomBar);
			FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), zoomBar);
			FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), savePanel);
			FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), ctrlMenu);
			FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), abxyPanel);
			FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), enablePanel);
			
			if (ctrlMenuRight != null) {
				FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), ctrlMenuRight);
			}
			
			// Panels are brought above the screen and control views that createLayout added after
			// them, so they stay visible and touchable.
			rootLayout.bringChildToFront(bottomBar);
			rootLayout.bringChildToFront(zoomBar);
			rootLayout.bringChildToFront(toolsPanel);
			rootLayout.bringChildToFront(savePanel);
			rootLayout.bringChildToFront(ctrlMenu);
			
			if (ctrlMenuRight != null) {
				rootLayout.bringChildToFront(ctrlMenuRight);
			}
			
			rootLayout.bringChildToFront((Button) findViewById(R.id.btn_custextra));
			rootLayout.bringChildToFront((LinearLayout) findViewById(R.id.custom_title_holder));
			rootLayout.bringChildToFront(abxyPanel);
			rootLayout.bringChildToFront(enablePanel);
			
			((Button)findViewById(R.id.btn_custextra)).setTypeface(FontHelper.getTypeface(getApplicationContext()));
			((TextView)findViewById(R.id.custom_title)).setTypeface(FontHelper.getTypeface(getApplicationContext()));

			// The mode starts as per-game when that layout exists, else global, else new; the
			// delete button is disabled whenever no per-game layout exists.
			hasDefaultLayout = EmulatorSettings.layoutConfigExists(layoutType, false);
			hasForGameLayout = EmulatorSettings.layoutConfigExists(layoutType, true);

			if (hasForGameLayout) {
				((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
				layoutMode = SaveScope.ForGame;
			} 
			else if (hasDefaultLayout) {
				((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
				((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
				((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
				layoutMode = SaveScope.Global;
			} 
			else {
				((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
				((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xFF555555);
				layoutMode = SaveScope.New;
			}

			// Swap needs both layouts, so it is disabled unless both exist.
			if (!hasForGameLayout || !hasDefaultLayout) {
				((Button)findViewById(R.id.btn_swaplayout)).setEnabled(false);
				((Button)findViewById(R.id.btn_swaplayout)).setTextColor(0xFF555555);
			}

			zoomBar.setVisibility(View.INVISIBLE);
			toolsPanel.setVisibility(View.INVISIBLE);
			savePanel.setVisibility(View.INVISIBLE);
			ctrlMenu.setVisibility(View.INVISIBLE);
			
			if (ctrlMenuRight != null) {
				ctrlMenuRight.setVisibility(View.INVISIBLE);
			}
			
			abxyPanel.setVisibility(View.INVISIBLE);
			enablePanel.setVisibility(View.INVISIBLE);

			CustomizerTouchListener touchListener = new CustomizerTouchListener(this);

			((Button)findViewById(R.id.btn_resetdefault)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_savedefault)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_saveforgame)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_resizescreen)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_resizeok)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_custextra)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_layoutmenu)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_swaplayout)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_deleteforgame)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_editctrl)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_ctrlok)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_ctrlcancel)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_ctrldefault)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_ctrlresize)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_top)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_left)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_center)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_right)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_bottom)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_50h)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_50w)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_original)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_gap)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_h100)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_tool_v100)).setOnClickListener(this);
			((CheckBox)findViewById(R.id.editor_abxy_a)).setOnClickListener(this);
			((CheckBox)findViewById(R.id.editor_abxy_b)).setOnClickListener(this);
			((CheckBox)findViewById(R.id.editor_abxy_x)).setOnClickListener(this);
			((CheckBox)findViewById(R.id.editor_abxy_y)).setOnClickListener(this);
			((CheckBox)findViewById(R.id.editor_button_enabled)).setOnClickListener(this);
			
			// Zoom multiples whose height would exceed maxScreenSize are hidden; with 720 only 1x
			// to 3x stay.
			for (int i = 0; i < 8; i++) {
				if (((float)192 * ((float)(i + 1))) <= maxScreenSize) {
					((Button)findViewById(zoomButtonIds[i])).setOnClickListener(this);
				} 
				else {
					((Button)findViewById(zoomButtonIds[i])).setVisibility(View.INVISIBLE);
				}
			}

			((Button)findViewById(R.id.btn_resetdefault)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_savedefault)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_saveforgame)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_resizescreen)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_resizeok)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_custextra)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_layoutmenu)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_swaplayout)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_deleteforgame)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_editctrl)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_ctrlok)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_ctrlcancel)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_ctrldefault)).setOnTouchListener(touchListener);
			((Button)findViewById(R.id.btn_ctrlresize)).setOnTouchListener(touchListener);

			// Layout types 3 and 4 are not auto-aligned, so the gap tool is hidden for them too.
			if ((layoutType == 4) || (layoutType == 3)) {
				((Button)findViewById(R.id.btn_tool_gap)).setEnabled(false);
				((Button)findViewById(R.id.btn_tool_gap)).setVisibility(View.INVISIBLE);
			}

			// Layout type 4 follows the display's aspect ratio, so the integer scale row is
			// hidden.
			if (layoutType == 4) {
				((LinearLayout)findViewById(R.id.custom_intscale)).setVisibility(View.INVISIBLE);
			}

			((SeekBar)findViewById(R.id.sb_screensize)).setOnSeekBarChangeListener(this);
    	}
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user moves resize; setProgress calls made by this class report fromUser false and
		// are ignored, which avoids a feedback loop. When a setter rejects the value the bar is
		// reset to the current size.
		if (ctrlEditMode) {
			if ((selectedCtrl != null) && fromUser) {
				if (!setCtrlScale(progress)) {
					seekBar.setProgress(getScalePermille(selectedCtrl));
				}
			}
		} 
		else if ((selectedScreen != null) && fromUser) {
			if (!setScreenZoom(progress)) {
				seekBar.setProgress(getScalePermille(selectedScreen));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		 LayoutParams params = (LayoutParams) v.getLayoutParams();
		 DragState info = (DragState) v.getTag();
		 
		 if (info == null) {
			 info = new DragState(this, true);
		 }
		 
		 int action = event.getActionMasked();
		 int index = event.getActionIndex();

		 if (ctrlEditMode) {
			 switch (action) {
			 	case MotionEvent.ACTION_DOWN:
			 		// The grab point is in view coordinates; MOVE subtracts it from the raw
			 		// position, so grab (30, 20) with finger at (500, 300) gives margins 470 and
			 		// 280.
			 		info.grabX = event.getX(index);
			 		info.grabY = event.getY(index);
					info.width = v.getWidth();
					info.height = v.getHeight();

					setViewAlpha(dpadView, 0.60f);
					setViewAlpha(buttonsView, 0.60f);
					setViewAlpha(leftShoulderView, 0.60f);
					setViewAlpha(rightShoulderView, 0.60f);
					setViewAlpha(startView, 0.60f);
					setViewAlpha(selectView, 0.60f);
					setViewAlpha(extra1View, 0.60f);
					setViewAlpha(extra2View, 0.60f);
					setViewAlpha(extra3View, 0.60f);
					
					// Touching a control selects it and shows its options panel; touching any
					// other view clears the control selection.
					if (v.equals(dpadView) || v.equals(buttonsView) || v.equals(leftShoulderView) || v.equals(rightShoulderView) || 
							v.equals(selectView) || v.equals(startView) || v.equals(extra1View) || v.equals(extra2View) || v.equals(extra3View)) {
						dragSuppressed = selectedCtrl != v;
						v.setTag(info);
						selectedCtrl = (ImageView)v;
						setViewAlpha(selectedCtrl, 0.9f);

						if (selectedCtrl.equals(buttonsView)) {
							abxyPanel.setVisibility(View.VISIBLE);
							enablePanel.setVisibility(View.INVISIBLE);
						} 
						else {
							abxyPanel.setVisibility(View.INVISIBLE);
							enablePanel.setVisibility(View.VISIBLE);
				    		((CheckBox)findViewById(R.id.editor_button_enabled)).setChecked(info.enabled);
						}
					} 
					else {
						dragSuppressed = false;
						selectedCtrl = null;
						enablePanel.setVisibility(View.INVISIBLE);
						abxyPanel.setVisibility(View.INVISIBLE);
					}
					
			 		break;
			 	case MotionEvent.ACTION_UP:
					// With smart edit on, a control that was actually dragged snaps its centre to
					// the grid on release.
					if (EmulatorSettings.smartEdit && (selectedCtrl != null) && !dragSuppressed) {
						snapToGrid(selectedCtrl);
					}
					dragSuppressed = false;
			 		break;
			 	case MotionEvent.ACTION_MOVE:
					if (v.equals(selectedCtrl) && !dragSuppressed) {
						float x = event.getRawX() - info.grabX;
						float y = event.getRawY() - info.grabY;
						
						// Each axis moves only while the whole control fits on the display, so
						// dragging past an edge stops that axis rather than clamping it.
						if ((x >= 0) && ((x + info.width) <= screenMetrics.left)) {
							params.leftMargin = (int) x;
						}
	
						if ((y >= 0) && ((y + info.height) <= screenMetrics.top)) {
							params.topMargin = (int) y;
						}
	
						v.setLayoutParams(params);
					}
			 		break;
			 }
			 
 
		 } 
		 else {
			 switch (action) {
			 	case MotionEvent.ACTION_DOWN:
			 		dragSuppressed = selectedScreen != v;
					info.grabX = event.getX(index);
					info.grabY = event.getY(index);
					info.width = v.getWidth();
					info.height = v.getHeight();
					v.setTag(info);
					setViewAlpha(v, 0.7f);
					
					// Any touched view other than screenView is taken to be the second screen.
					if (v.equals(screenView)) {
						if (secondScreenView != null) {
							setViewAlpha(secondScreenView, 0.40f);
						}
						
						selectedScreen = screenView;
					} 
					else {
						setViewAlpha(screenView, 0.40f);
						selectedScreen = secondScreenView;
					}
	
					if (zoomMode) {
						((SeekBar)findViewById(R.id.sb_screensize)).setProgress(getScalePermille(selectedScreen));
					}
			 		break;
			 	case MotionEvent.ACTION_UP:
			 		dragSuppressed = false;
			 		long moment = System.currentTimeMillis();

					// A release within 250 ms of the previous recorded release counts as a double
					// tap and toggles full scale. lastReleaseTime is only updated on slow releases,
					// so the tap after a toggle is measured from the older release.
					if ((moment - info.lastReleaseTime) < 250) {
						toggleFullScale(v);
					} 
					else {
						if (EmulatorSettings.smartEdit && (selectedScreen != null) && v.equals(selectedScreen)) {
							if ((layoutType != 3) && (layoutType != 4)) { 
								alignToNeighbor((selectedScreen == screenView) ? secondScreenView : screenView, selectedScreen);
							}
						}
						
						info.lastReleaseTime = moment;
					}
			 		break;
			 	case MotionEvent.ACTION_MOVE:
					if (v.equals(selectedScreen) && !dragSuppressed) {
						float x = event.getRawX() - info.grabX;
						float y = event.getRawY() - info.grabY;
						
						// Same per-axis bounds check as for controls: a move that would leave the
						// display leaves that margin unchanged.
						if ((x >= 0) && ((x + info.width) <= screenMetrics.left)) {
							params.leftMargin = (int) x;
						}
	
						if ((y >= 0) && ((y + info.height) <= screenMetrics.top)) {
							params.topMargin = (int) y;
						}

						v.setLayoutParams(params);
					}
			 		break;
			 }
	 	}
		 
		return true;
	}
    
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus && (Build.VERSION.SDK_INT >= 19)) {
			rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
}
