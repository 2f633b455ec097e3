package com.aldetro.drasticdemo.ui;

import com.aldetro.drasticdemo.DraSticJNI;
import com.aldetro.drasticdemo.data.EmulatorSettings;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

class IconCacheTask implements Runnable {
	final IconCacheActivity activity;
	final List files;
	
	IconCacheTask(IconCacheActivity activity, List files) {
		this.activity = activity;
		this.files = files;
	}
	
	public void run() {
		try {
			final String icachePath = EmulatorSettings.systemPath + "/icon_cache";
			String icachename;
			File ficache;
			DataOutputStream dos;
			final int palette[] = new int[16];
			final byte[] pixels = new byte[1024];
			final byte[] title = new byte[256];
			// The palette, pixel and title buffers are reused for every file, so each native call
			// must fill them completely.
			for (File file: (List<File>)files) {
				// A file name without a dot makes lastIndexOf return -1 and substring throw, which
				// ends the whole loop.
				icachename = file.getName().substring(0, file.getName().lastIndexOf(".")) + ".ico";
				ficache = new File(icachePath + "/" + icachename);
				if (DraSticJNI.getRomIconData(file.getAbsolutePath(), palette, pixels, title)) {
					// Each cache file holds the 16 palette ints big-endian, then 1024 pixel bytes
					// and 256 title bytes: 64 + 1280 = 1344 bytes.
					dos = new DataOutputStream(new FileOutputStream(ficache));
					try {
						for (int i = 0; i < palette.length; i++)
							dos.writeInt(palette[i]);
						dos.write(pixels);
						dos.write(title);
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
		} catch (Exception e) {}
		// The activity is finished whether or not any icon was written.
		activity.finish();
	}
}
