/*
 * Creates one directory under the app's private files directory on a separate thread, so the disk
 * work stays off the caller's thread. The directory name is decoded once when the class loads, and
 * run uses the context passed in.
 */
package cn.jiguang.b.service;

import android.content.Context;

import java.io.File;

final class FilesDirCreator extends Thread {

	private static final String dirName;
	static {
		// Each character is XORed with a key chosen by its position modulo 5; for example,
		// position 7 uses the key from slot 2.
		char[] charArray = "".toCharArray();
		int length = charArray.length;
		int index = 0;
		while (index < length) {
			char item = charArray[index];
			char c;
			switch (index % 5) {
			case 0:
				c = 'e';
				break;
			case 1:
				c = 'L';
				break;
			case 2:
				c = 31;
				break;
			case 3:
				c = '2';
				break;
			default:
				c = 'G';
				break;
			}
			charArray[index] = (char) (item ^ c);
			index++;
		}
		dirName = new String(charArray).intern();
	}

	final Context context;

	FilesDirCreator(Context context) {
		super();
		this.context = context;
	}

	@Override
	public final void run() {
		File fileDir = this.context.getFilesDir();
		if (fileDir != null) {
			File reportStartFile = new File(fileDir, dirName);
			if (!reportStartFile.exists()) {
				reportStartFile.mkdirs();
			}
		}
	}
}
