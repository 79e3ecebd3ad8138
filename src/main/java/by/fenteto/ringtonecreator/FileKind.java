/*
 * The four kinds of audio file the app tells apart.
 */
package by.fenteto.ringtonecreator;

public enum FileKind {

	FILE_KIND_MUSIC,
	FILE_KIND_ALARM,
	FILE_KIND_NOTIFICATION,
	FILE_KIND_RINGTONE

}
