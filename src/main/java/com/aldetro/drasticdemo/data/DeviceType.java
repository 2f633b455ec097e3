/*
 * Device kinds GamepadProfile can detect; NotSupported means no check matched.
 */
package com.aldetro.drasticdemo.data;

enum DeviceType
{
	NotSupported,
	Generic,
	Shield,
	ShieldConsole,
	XperiaPlay
}
