package com.aldetro.drasticdemo.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.R;

import java.io.File;
import java.util.Locale;

/**
 * Storage and memory queries and device-specific warnings.
 */
public class DeviceInfo 
{
	/**
	 * Exact Build.MODEL strings, each paired with a warning message resource.
	 */
	private static DeviceMessage[] knownDevices =
		{
		    new DeviceMessage("HTC One", R.string.str_dev_htcone)
		};
	
	public static long getFreeStorageMb()
	{
	       // get the amount  of available free storage
	       final StatFs freeStorage = new StatFs(Environment.getExternalStorageDirectory().getPath());
	       
	       //get the block size of the free storage, and total amount of blocks
	       long blockSize = freeStorage.getBlockSize();
	       long blocksAvail = freeStorage.getAvailableBlocks();
	       
	       // Multiply before dividing to keep precision. For example, 4096 × 262144 blocks gives
	       // 1024 MB.
	       long availStorage = blockSize * blocksAvail;
	       
	       // Whole megabytes only, rounded down.
	       return availStorage/(1024*1024);
	}
	
	public static long getAvailMemoryMb(Activity activity)
	{
		ActivityManager activityManager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
        // get the amount of available physical ram
        ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(m);
        // availMem is in bytes, so 2147483648 gives 2048 MB.
        return (m.availMem/(1024*1024));

	}
	
	/**
	 * Decides whether a ROM loads into RAM, into the unzip cache, or fails.
	 */
	public static RomLoadResult checkRomStorage(Activity activity, String romName)
	{
		RomLoadResult res;
		if (EmulatorSettings.zipCaching == false)
			res = RomLoadResult.UseRam;
		else
		{
			res = RomLoadResult.GeneralError;
			try
			{
				// Plain .nds files need no unzipping and always load into RAM.
				if (romName.toLowerCase(Locale.US).endsWith(".nds"))				
					res = RomLoadResult.UseRam;				
				else
				{
					final long romSize = DraSticJNI.getRomSize(romName);
							
					// A size of zero or less from the native side means the ROM is unreadable.
					if (romSize <= 0)
						res = RomLoadResult.RomError;
					else
					{
						final long romSizeInMb = romSize/(1024*1024);
				       // get the amount  of available free storage
				       long availStorage = getFreeStorageMb() - 64;
				       
				       // An existing cached file would be replaced, so its space counts as free.
				       final File unzipCacheFile = new File(EmulatorSettings.systemPath + "/unzip_cache/unzipped_rom.nds");
				       if (unzipCacheFile.exists())
				       {
				    	   // If we have an existing unzipped nds file in cache, add its size to whats available
				    	   // on disk.
				    	   availStorage += unzipCacheFile.length()/(1024*1024); 
				       }
				       // check if our calculated filesize would fit onto the phones free storage
				       if (romSizeInMb > availStorage)
				       {
				    	   // if not it would not fit.  Check free ram and if enough room, use ram
				    	   final long availMem = getAvailMemoryMb(activity) - 64;
				    	   // Falls back to RAM when the disk is short but memory (less a 64 MB
				    	   // margin) fits the ROM.
				    	   if (romSizeInMb > availMem)
				    	   {
				    		   res = RomLoadResult.NoSpace;
				    	   }
				    	   else
				    		   res = RomLoadResult.UseRam;
				       }
				       else
				    	   res = RomLoadResult.UseCache;				       				       
					}
				}
			}
			catch (Exception ex)
			{
				// Also covers a null romName, which throws inside the try.
				res = RomLoadResult.GeneralError;
			}
		}		
		return res;
	}
	
	/**
	 * Shows a warning for a known model only once, since the shown flag is set before the lookup.
	 * Always returns "model,manufacturer".
	 */
	public static String showDeviceWarning(Context activity)
	{
		String modelInfo = Build.MODEL + "," + Build.MANUFACTURER;
		
		if (!EmulatorSettings.firstDeviceInfoShown)
		{			
			EmulatorSettings.firstDeviceInfoShown = true;
			String errorMessage = null;
			
	        for (DeviceMessage dm : knownDevices)
	        {
	        	if (dm.model.equals(Build.MODEL))
	        	{
	        		errorMessage = activity.getString(dm.messageRes);
	        		break;
	        	}
	        }
	        
	        if (errorMessage != null)
	        {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    		builder.setMessage(errorMessage)
	    		       .setCancelable(false)
	    		       .setPositiveButton("OK", new CancelClickListener()); 
	    		AlertDialog alertDialog = builder.create();
	    		alertDialog.show();
	        }
		}			
		return modelInfo;
	}

}
