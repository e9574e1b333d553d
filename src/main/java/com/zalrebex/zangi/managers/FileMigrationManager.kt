/*
 * Runs one-time startup migrations, each guarded by a boolean in the profile service, and finds
 * where a received message file currently lives. runMigrations runs the background cleanup and the
 * contact-import reset synchronously, each only while its flag is still true (the default), then
 * clears that flag. File relinking and the legacy-folder copy start on their own threads while
 * their flag is false (the default), and set it only after their work ends. A step whose thread
 * never finishes runs again on the next call.
 */
package com.zalrebex.zangi.managers

import android.os.Environment
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import java.io.File

object FileMigrationManager {

	/**
	 * The two threads run alongside each other and the caller, so nothing waits for them. A second
	 * call before a thread saves its flag starts that step again.
	 */
	fun runMigrations() {
		clearStaleBackgroundFiles()
		resetContactImport()
		migrateFileLocations()
		startLegacyFolderCopy()
	}

	private fun migrateFileLocations() {
		if (!isFileLocationMigrated()) {
			Thread(MessageFileRelinker).start()
		}
	}

	private fun clearStaleBackgroundFiles() {
		if (isBackgroundsCleared()) {
			Logger.info("gaaaaaaaaaaaaaaaaaaaaaaaaaa", "-------------------")
			try {
				val thumbFolder = File(StoragePaths.thumbBackgroundsDir)
				if (thumbFolder.exists() && thumbFolder.length() > 0) {
					for (thumbFile in thumbFolder.listFiles()) {
						// compared against the directory path without its last character
						if (thumbFile.path != StoragePaths.customThumbDir.substring(0,
								StoragePaths.customThumbDir.lastIndex)) {
							thumbFile.delete()
						}
					}
				}

				val backgroundsFolder = File(StoragePaths.backgroundsDir)
				if (backgroundsFolder.exists() && backgroundsFolder.length() > 0) {
					for (backgroundDir in backgroundsFolder.listFiles()) {
						if (backgroundDir.path != StoragePaths.thumbBackgroundsDir
								.substring(0, StoragePaths.thumbBackgroundsDir.lastIndex)) {
							// a plain file lists as null and is passed over
							for (backgroundFile in backgroundDir.listFiles() ?: continue) {
								// Because && binds tighter than ||, any name starting with "a" or
								// "A" is deleted whatever its length, but a name starting with "0"
								// is deleted only at seven characters or fewer. So "abcdefgh.jpg"
								// and "0.png" go, while "0123.png" (eight characters) stays.
								if (backgroundFile.name.startsWith(
										"a",
										true) || backgroundFile.name.startsWith("0", true)
									&& backgroundFile.name.length <= 7) {
									backgroundFile.delete()
								}
							}
						}
					}
				}

				Engine.getInstance().getTransportService().saveSetting(
					"DEFAULT_BACKGROUND_PATH", "def")
			} catch (e: Exception) {
				Logger.info("prepareManager", " $e")
			}

			saveBackgroundsCleared(false)
		}
	}

	private fun resetContactImport() {
		if (isContactImportDone()) {
			Engine.getInstance().getProfileService().setBoolean(
				AppConstants.syncDoneKey, false, true)
			saveContactImportDone(false)
		}
	}

	private fun startLegacyFolderCopy() {
		if (!isAllFilesMigrated()) {
			Thread(LegacyFolderImporter).start()
		}
	}

	private fun saveFileLocationFlag(isDone: Boolean) {
		Engine.getInstance().getProfileService().setBoolean(
			"file_location_5.0.0", isDone, true)
	}

	private fun saveBackgroundsCleared(isDone: Boolean) {
		Engine.getInstance().getProfileService().setBoolean(
			"is_to_cleare_backgrounds_1_0", isDone, true)
	}

	private fun saveContactImportDone(isDone: Boolean) {
		Engine.getInstance().getProfileService().setBoolean(
			"is_to_contact_import_4.8.4.3", isDone, true)
	}

	private fun saveAllFilesMigrated(isDone: Boolean) {
		Engine.getInstance().getProfileService().setBoolean(
			"all_files_package_location_5.1.7", isDone, true)
	}

	/**
	 * The keys here must match the save functions exactly. A mismatch would make a migration
	 * either repeat on every start or never run.
	 */
	private fun isFileLocationMigrated(): Boolean {
		return Engine.getInstance().getProfileService().getBoolean(
			"file_location_5.0.0", false)
	}

	private fun isBackgroundsCleared(): Boolean {
		return Engine.getInstance().getProfileService().getBoolean(
			"is_to_cleare_backgrounds_1_0", true)
	}

	private fun isContactImportDone(): Boolean {
		return Engine.getInstance().getProfileService().getBoolean(
			"is_to_contact_import_4.8.4.3", true)
	}

	private fun isAllFilesMigrated(): Boolean {
		return Engine.getInstance().getProfileService().getBoolean(
			"all_files_package_location_5.1.7", false)
	}

	// falls back to the hidden incoming folder when the file is missing from the regular one
	fun getMessageFilePath(message: ZangiMessage): String {
		// A pdf is found by name and type, and anything else by message id. For example, fileName
		// "report" with fileType "PDF" gives the incoming alias path followed by "report.PDF".
		var path = if (message.zangiFileInfo?.fileType?.toLowerCase()?.contains("pdf") == true) {
			StoragePaths.incomingDirAlias.toString() + message.zangiFileInfo?.fileName + "." + message.zangiFileInfo?.fileType // pdf
		} else {
			StoragePaths.incomingDirAlias.toString() + message.msgId
		}

		if (!File(path).exists()) {
			val hiddenPath = if (message.zangiFileInfo?.fileType?.toLowerCase()?.contains("pdf") == true) {
				StoragePaths.incomingDirHidden.toString() + message.zangiFileInfo?.fileName + "." + message.zangiFileInfo?.fileType // pdf
			} else {
				StoragePaths.incomingDirHidden.toString() + message.msgId
			}
			if (File(hiddenPath).exists()) {
				path = hiddenPath
			}
		}
		// When neither file exists, the regular path is still returned.
		return path
	}

	private object MessageFileRelinker : Runnable {
		override fun run() {
			val messages = ZangiEngine.getInstance().transportService.getFileMessages()

			for (message in messages) {
				val sourcePath = getMessageFilePath(message)
				// Only files resolved inside one of the two incoming folders are moved, to the
				// path stored on the message. Others are left where they are.
				if (!isInsideDir(sourcePath, StoragePaths.incomingDirAlias.toString()) &&
					!isInsideDir(sourcePath, StoragePaths.incomingDirHidden.toString())) {
					continue
				}
				val targetPath = message.filePath
				FileManager.moveFile(sourcePath, targetPath)
			}

			// The move results are not checked, so the flag is set once the loop ends even if some
			// moves did not happen.
			saveFileLocationFlag(true)
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
	 * keeps a sibling such as "inbox2" from matching a base of "inbox". The base folder itself, or
	 * any failure to resolve a path, gives false.
	 */
	private fun isInsideDir(path: String, baseDir: String): Boolean {
		return try {
			val base = File(baseDir).canonicalFile
			val target = File(path).canonicalFile
			target.path.startsWith(base.path + File.separator)
		} catch (e: Exception) {
			false
		}
	}

	private object LegacyFolderImporter : Runnable {
		override fun run() {
			// The contents of the ExampleApp folder at the external storage root are copied into
			// the app folder, and the flag is set only after the copy returns.
			ImageFileUtils.copyDirectoryContents(
				File(Environment.getExternalStorageDirectory().toString() + "/ExampleApp"),
				StoragePaths.zangiDir)
			saveAllFilesMigrated(true)
		}
	}
}
