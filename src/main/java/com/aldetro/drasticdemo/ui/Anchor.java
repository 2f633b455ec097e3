/*
 * Names five placement anchors: four sides and the center.
 */
package com.aldetro.drasticdemo.ui;

enum Anchor {
	Top,
	Left,
	Center,
	Right,
	Bottom
}
