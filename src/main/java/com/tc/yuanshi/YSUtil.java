/*
 * Creates the app's storage root and fills its commonres/guides folder from the bundled guides
 * assets. Copying is skipped only when that folder and its cover.jpg both exist, so a missing
 * cover causes every asset to be copied again, overwriting files there.
 */
package com.tc.yuanshi;

import android.content.Context;

import com.tc.TCUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class YSUtil {
	public static final String YS_ROOT = TCUtil.getTCPath() + "YS/";
	public static final String YS_SERVER = "https://guide-service.example/yuanshisvcs/";

	public static void initYSPath(Context context) {
		if (!TCUtil.dirExists(YS_ROOT)) {
			new File(YS_ROOT).mkdirs();
		}
		String dest = YS_ROOT + "commonres/guides/";

		if (!(TCUtil.dirExists(dest) && TCUtil
				.fileExists(dest + "cover.jpg"))) {
			new File(dest).mkdirs();

			try {
				// An IOException ends the whole loop; files copied before it remain and the rest
				// are skipped.
				String[] files = context.getAssets().list("guides");

				for (String file : files) {
					InputStream is = context.getAssets().open("guides/" + file);
					FileOutputStream destination = new FileOutputStream(dest
							+ file);

					int count = 0;
					byte data[] = new byte[1024];
					// Copies in 1 KB chunks until read returns -1 at the end of the asset.
					while ((count = is.read(data)) > 0) {
						destination.write(data, 0, count);
					}

					is.close();
					destination.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
