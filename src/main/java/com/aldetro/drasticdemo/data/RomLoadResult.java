/*
 * Outcome of DeviceInfo.checkRomStorage: unpack the ROM to the disk cache, use RAM, or report no
 * space, a bad ROM or another error.
 */
package com.aldetro.drasticdemo.data;

public enum RomLoadResult
{
	UseCache,
	UseRam,
	NoSpace,
	RomError,
	GeneralError
}
