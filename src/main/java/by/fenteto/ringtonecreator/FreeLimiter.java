/*
 * Counts saved ringtones in a one-byte file at the external storage root and checks that count
 * against a limit from XmlVariablesReader. write adds one to the count, and canSaved allows saving
 * below the limit or when the limit is zero.
 */
package by.fenteto.ringtonecreator;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FreeLimiter {
	/**
	 * The file holds the count XORed with this value, and read XORs it again to get the count
	 * back.
	 */
	private static final int XOR = 123;
	private static final String FILENAME = "/system67.bin";
	
	public static void write() {
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FILENAME);
		int number = 0;
		try {
			if (f.exists()) {
				// An existing file gives its count plus one, while a new file starts at 0.
				number = read();
				number++;
			} else {
				f.createNewFile();
			}
			if (f.canWrite()) {
				System.out.println(f.delete());
				System.out.println(f.createNewFile());
				FileOutputStream fout = new FileOutputStream(f);
			    // Only the low byte is written, so the count it keeps ranges from 0 to 255.
			    fout.write(number ^ XOR);
			    fout.close();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean canSaved(Context context) {
		XmlVariablesReader xmlVariablesReader = new XmlVariablesReader(context);
		int numberOfRingtones = xmlVariablesReader.getNumberOfRingtones();
		Log.i(FreeLimiter.class.toString(), "It is allowed to create only " + numberOfRingtones + " ringtones");
		int readByte = read();
		System.out.println("readByte == " + readByte);
		// Example: a limit of 3 allows counts 0 to 2 and refuses 3.
		boolean canSaved = readByte < numberOfRingtones || numberOfRingtones == 0;
		if (!canSaved) {
			Log.i(FreeLimiter.class.toString(), "Sorry, you have reached limit of " + numberOfRingtones + " limits");
		}
		return canSaved;
	}
	
	private static int read() {
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FILENAME);
		try {
			if (f.exists()) {
				FileInputStream in = new FileInputStream(f);
				int res = in.read() ^ XOR;
				in.close();
				return res;
			} else {
				// With no file, write creates one holding 0, and 0 is returned.
				write(); 
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	

}
