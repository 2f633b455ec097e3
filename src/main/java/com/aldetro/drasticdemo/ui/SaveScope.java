/*
 * Three save scopes: Global, ForGame and New.
 */
package com.aldetro.drasticdemo.ui;

enum SaveScope {
	Global,
	ForGame,
	New,
}
