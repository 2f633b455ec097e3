package com.aldetro.drasticdemo;

import android.content.Context;

import com.aldetro.drasticdemo.data.Bounds;
import com.aldetro.drasticdemo.data.EmulatorSettings;
import com.aldetro.drasticdemo.data.ScreenRegions;
import com.aldetro.drasticdemo.data.SettingsGroups;
import com.aldetro.drasticdemo.ui.input.VirtualController;

/**
 * The screen regions and the touch-control layout of one screen layout (0-6) for a view of a
 * given size. Regions are in view pixels: primary holds the first screen, secondary the second.
 */
public class ScreenLayoutManager {
    private final Context context;
    private final int screenWidth;
    private final int screenHeight;
    private ScreenRegions regions;
    private SettingsGroups groups;

    public ScreenLayoutManager(Context context, int width, int height, boolean tv) {
        this.context = context;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Every layout id 0-6 has its screens, so the screen swap works in all of them.
     */
    public static boolean isModeSupported(int layout) {
        return layout >= 0 && layout <= 6;
    }

    /**
     * Loads the saved layout, the game's own first when forGame is set, or else the defaults.
     */
    public void loadLayout(int layout, boolean forGame) {
        // Fields an older file lacks keep the defaults set here.
        computeLayout(layout);
        // The load fills the objects computeLayout has just made, so it must come second.
        if (!EmulatorSettings.loadLayoutConfig(layout, regions, groups, forGame)) {
            // A failed read may have filled part of the layout.
            computeLayout(layout);
        }
    }

    /**
     * Sets the default regions and touch controls of a layout: 0 both screens side by side, 1 the
     * first at twice the size of the second, 2 both stacked (portrait), 3 one screen at its own
     * aspect, 4 one screen over the whole view, 5 and 6 both turned a quarter left or right.
     */
    public void computeLayout(int layout) {
        // New objects every time, so regions handed out earlier keep their old values.
        regions = new ScreenRegions();
        Bounds first = regions.primary;
        Bounds second = regions.secondary;
        int w = screenWidth;
        int h = screenHeight;
        // Only layouts 3 and 4 show one screen. Their secondary bounds are left as new.
        regions.hasSecondary = layout != 3 && layout != 4;
        float scale;
        switch (layout) {
            case 1:
                // The width is 768 units (512 + 256) and the height 384 units. For 1920x1080,
                // scale is 2.5: the first screen is 1280x960 at (0,60), and the second is 640x480
                // at (1280,300).
                scale = Math.min(w / 768.0f, h / 384.0f);
                set(first, (w - (int) (768 * scale)) / 2, (h - (int) (384 * scale)) / 2, (int) (512 * scale), (int) (384 * scale));
                set(second, first.x + first.width, (h - (int) (192 * scale)) / 2, (int) (256 * scale), (int) (192 * scale));
                break;
            case 2:
                // For 1080x1920, scale is 4.21875: each screen is 1080x810, at y 0 and 810, and
                // the last 300 pixels stay empty.
                scale = Math.min(w / 256.0f, h / 384.0f);
                set(first, (w - (int) (256 * scale)) / 2, 0, (int) (256 * scale), (int) (192 * scale));
                set(second, first.x, first.height, first.width, first.height);
                break;
            case 3:
                // Keeps the 4:3 aspect and centres the screen.
                scale = Math.min(w / 256.0f, h / 192.0f);
                set(first, (w - (int) (256 * scale)) / 2, (h - (int) (192 * scale)) / 2, (int) (256 * scale), (int) (192 * scale));
                break;
            case 4:
                set(first, 0, 0, w, h);
                break;
            case 5:
            case 6:
                // Turned left (5) the first screen is on the left, turned right (6) on the right.
                scale = Math.min(w / 384.0f, h / 256.0f);
                int x = (w - (int) (384 * scale)) / 2;
                int width = (int) (192 * scale);
                set(first, layout == 5 ? x : x + width, (h - (int) (256 * scale)) / 2, width, (int) (256 * scale));
                set(second, layout == 5 ? x + width : x, first.y, width, first.height);
                break;
            default:
                // Covers layout 0 and any other id. For 1920x1080, scale is 3.75: each screen is
                // 960x720, at (0,180) and (960,180).
                scale = Math.min(w / 512.0f, h / 192.0f);
                set(first, (w - (int) (512 * scale)) / 2, (h - (int) (192 * scale)) / 2, (int) (256 * scale), (int) (192 * scale));
                set(second, first.x + first.width, first.y, first.width, first.height);
                break;
        }
        // Controls are rebuilt with the regions, so both always belong to the same layout.
        groups = VirtualController.createLayout(context, w, h, layout == 2);
    }

    private static void set(Bounds bounds, int x, int y, int width, int height) {
        bounds.x = x;
        bounds.y = y;
        bounds.width = width;
        bounds.height = height;
    }

    /**
     * Unlike set, this also copies enabled.
     */
    private static void copy(Bounds from, Bounds to) {
        set(to, from.x, from.y, from.width, from.height);
        to.enabled = from.enabled;
    }

    public ScreenRegions getRegions() {
        return regions;
    }

    public SettingsGroups getLayout() {
        return groups;
    }

    /**
     * Copies into the current objects, so references already taken from getRegions see the change.
     */
    public void copyRegions(ScreenRegions layout) {
        regions.hasSecondary = layout.hasSecondary;
        copy(layout.primary, regions.primary);
        copy(layout.secondary, regions.secondary);
    }

    /**
     * Values are copied into the existing groups, and the source stays separate from them.
     */
    public void copyLayout(SettingsGroups layout) {
        copy(layout.dpad, groups.dpad);
        copy(layout.buttons, groups.buttons);
        copy(layout.leftShoulder, groups.leftShoulder);
        copy(layout.rightShoulder, groups.rightShoulder);
        copy(layout.start, groups.start);
        copy(layout.select, groups.select);
        copy(layout.extra1, groups.extra1);
        copy(layout.extra2, groups.extra2);
        copy(layout.extra3, groups.extra3);
        groups.showA = layout.showA;
        groups.showB = layout.showB;
        groups.showX = layout.showX;
        groups.showY = layout.showY;
    }

    /**
     * Saves the regions and the touch controls as the given layout, for the game or for all games.
     */
    public void saveLayout(boolean forGame, int layout) {
        EmulatorSettings.saveLayoutConfig(layout, regions, groups, forGame);
    }

    /**
     * Deletes the game's own copy of the layout.
     */
    public void deleteGameLayout(int layout) {
        EmulatorSettings.deleteLayoutConfig(layout);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
