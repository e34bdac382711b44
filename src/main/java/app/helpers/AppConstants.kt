/*
 * Defines top-level string keys, one of which names the data file in the app's data directory, a
 * process-wide session flag, and private folder paths built under external storage.
 */
package app.helpers

import android.os.Environment
import java.io.File

val adDataFileKey = "adDataFile"
val launchedFromNotifKey = "launchedFromNotif"

val selectedTripKey = "SELECTED_TRIP"
val screenNameKey = "SCREEN_NAME"
val homeScreenKey = "IS_HOME_SCREEN"

/**
 * A top-level var, so there is one value per process that any caller can read or change.
 */
var sessionFlag: Boolean = false

private val photoBlenderDir = Environment.getExternalStorageDirectory()
    .toString() + File.separator + "Photo Blender"
private val photoBlenderImagesDir =
    photoBlenderDir + File.separator + "Photo Blender Images"
private val tempDir =
    photoBlenderDir + File.separator + ".temp"
val windowModeKey = "WINDOW_MODE"
val backgroundModeKey = "BACKGROUND_MODE"
