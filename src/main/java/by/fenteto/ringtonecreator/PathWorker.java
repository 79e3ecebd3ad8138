package by.fenteto.ringtonecreator;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

public class PathWorker {
	
	/**
	 * "voice" becomes "<storage>/ringtonecreator/voice.3gp". The .3gp suffix is added only when
	 * there is no dot anywhere in the path.
	 */
	public static String sanitizePathForRecord(String _path) {
		if (!_path.startsWith("/")) {
			_path = "/" + _path;
		}
		if (!_path.contains(".")) {
			_path = _path + ".3gp";
		}
		_path = Environment.getExternalStorageDirectory().getAbsolutePath() + 
				Consts.RINGTONE_CREATOR_DIR + _path;
		return _path;
	}
	
    // Create a filename for the music file by using the title and artist of
    // the music's metadata.
    public static String makeFilenameForMusic(String oldFilename, SongMetadataReader songMetadataReader) {
    	// oldFilename must contain a dot, or substring is given -1 and throws. The extension keeps
    	// its dot.
    	String extension = getExtensionFromFilename(oldFilename);
        String parentdir = Environment.getExternalStorageDirectory().getAbsolutePath() + Consts.RINGTONE_CREATOR_DIR;

        // Create the parent directory
        File parentDirFile = new File(parentdir);
        parentDirFile.mkdirs();

        // If we can't write to that special path, try just writing
        // directly to the sdcard
        if (!parentDirFile.isDirectory()) {
            parentdir = "/sdcard";
        }

        // Keep only letters and digits of the old filename
        String filename = "";
        int lenWithoutExtension = oldFilename.length() - extension.length();
        for (int i = 0; i < lenWithoutExtension; i++) {
            if (Character.isLetterOrDigit(oldFilename.charAt(i))) {
                filename += oldFilename.charAt(i);
            }
        }
        
        filename = songMetadataReader.mTitle + " - " + songMetadataReader.mArtist;
        // Slashes, backslashes and NUL are replaced, so a title cannot add path levels or cut the
        // name short.
        filename = stripSeparators(filename);

        // Try to make the filename unique
        String path = null;
        // Tries "name.ext", then "name1.ext" up to "name99.ext". Returns null if all of them
        // exist.
        for (int i = 0; i < 100; i++) {
            String testPath;
            if (i > 0) {
                testPath = parentdir + "/" + filename + i + extension;
            } else {
                testPath = parentdir + "/" + filename + extension;
            }

            try {
                // Opening in "r" mode throws when the file is missing, so an exception means the
                // name is free.
                new RandomAccessFile(new File(testPath), "r").close();
            } catch (Exception e) {
                // Good, the file didn't exist
                path = testPath;
                break;
            }
        }
System.out.println("path == " + path);
        return path;
    }

    private static String getExtensionFromFilename(String filename) {
        return filename.substring(filename.lastIndexOf('.'), filename.length());
    }

    private static String stripSeparators(String name) {
        return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

}
