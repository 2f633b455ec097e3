/*
 * Navigation steps that GamepadNavigator derives from keys and stick motion.
 */
package com.aldetro.drasticdemo.ui;

enum NavAction {
    NavUp,
    NavDown,
    NavLeft,
    NavRight,
    NavConfirm,
    NavCancel
}
