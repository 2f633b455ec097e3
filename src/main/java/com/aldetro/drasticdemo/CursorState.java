/*
 * Cursor states that DraSticGlView.handleCursorMove switches between as the pointer moves.
 */
package com.aldetro.drasticdemo;

enum CursorState {
	System, TouchPressed, TouchDepressed
}
