/*
 * Separates plain input from iCade remapping, which only the iCade value turns on.
 */
package com.aldetro.drasticdemo.ui.input;

enum InputMode {
	None,
	iCade,
}
