package com.aldetro.drasticdemo.data;

import java.io.File;

/**
 * Reports which BIOS files are present only as the bundled clone.
 */
public class BiosChecker
{
	// Check for original or cloned bios files - 1 if arm7 bios is missing (we have clone), 2 if arm9 bios is missing (we have clone)
	public static final int getMissingBiosFlags()
	{
		// Bit 1 marks arm7 and bit 2 marks arm9, so both missing gives 3. A null path or missing
		// directory gives 0.
		int res = 0;
		
		if (EmulatorSettings.systemPath != null)
		{
			File systemDir = new File(EmulatorSettings.systemPath + "/system");
			if (systemDir.exists())
			{
				if (!new File(systemDir.getAbsolutePath() + "/nds_bios_arm7.bin").exists() && new File(systemDir.getAbsolutePath() + "/drastic_bios_arm7.bin").exists())				
					res |= 1;				
				if (!new File(systemDir.getAbsolutePath() + "/nds_bios_arm9.bin").exists() && new File(systemDir.getAbsolutePath() + "/drastic_bios_arm9.bin").exists())
					res |= 2;
			}
		}
		return res;
	}
}
