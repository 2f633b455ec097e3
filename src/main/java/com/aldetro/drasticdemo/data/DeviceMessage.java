/*
 * Pairs an exact Build.MODEL string with the string resource id of the warning shown on that
 * model.
 */
package com.aldetro.drasticdemo.data;

class DeviceMessage
{	
	public DeviceMessage(String modelNumber, int resourceId)
	{
		model = modelNumber;
		messageRes = resourceId;
	}
	public String model;
	public int messageRes;
}
