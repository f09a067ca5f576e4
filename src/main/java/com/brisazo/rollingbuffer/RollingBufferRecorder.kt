/*
 * Records camera video and audio into MP4 files named by start time in a "rollingBuffer" folder
 * under the app's external files directory, and deletes the oldest files to keep storage free. All
 * state lives in the companion object: one shared RecordingStreamer, the path of the file being
 * written, and a single-thread scheduler. startRecording prepares the encoders on a background
 * thread, picks a new file path, starts writing and restarts the cleanup schedule. Every five
 * minutes that schedule estimates how many more recordings fit and deletes the oldest ones when
 * fewer than 25 would. renamePreviousRecording appends the duration read from metadata to the name
 * of the file at the stored path.
 */
package com.brisazo.rollingbuffer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.StatFs
import android.util.Log
import com.brisazo.util.AppContextProvider
import com.brisazo.util.FileUtils
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.rtplibrary.util.FpsListener
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.concurrent.thread
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class RollingBufferRecorder
{
    companion object RecorderCompanion
    {
        val TAG = RollingBufferRecorder::class.java.simpleName
        // pattern for filenames that are not renamed yet
        protected val newFilePattern = Pattern.compile("^video-(\\d+)(\\.mp4)")
        // Matches names after renameFileWithMetadata has added the duration, e.g.
        // video-1000-60000.mp4 gives start time, duration and extension groups.
        private val renamedFilePattern = Pattern.compile("^video-(\\d+)-(\\d+)(\\.mp4)")
        // Built when the companion is first accessed, so the app context must already be
        // available; every method here shares this one instance.
        protected val recorder = RecordingStreamer(AppContextProvider.getAppContext(), true)
        // Set only by startNewRecordFile; renamePreviousRecording checks isInitialized before
        // reading it.
        protected lateinit var currentRecordFileLocation : String

        // Null until the first successful start; replaced on each restartCleanupSchedule.
        private var cleanupExecutor : ScheduledExecutorService? = null
        // Start time of the oldest remaining file, or -1 when deletion leaves none; written only
        // by trimOldRecordings.
        private var oldestFileTimestamp : Long = 0

        @JvmStatic
        fun startRecording()
        {
            // Returns early so a second call neither prepares the encoders again nor opens another
            // file.
            if(isRecording()) return
            // The function returns before recording begins, so isRecording can still be false
            // right after this call.
            thread(start = true){
                recorder.setStatsListener(FpsListener.Callback { fps ->
                    // we log only, so we can check the fps.
                    Log.d("FPS_ROLLING_BUFFER", "onFps: $fps")
                })
                val a = recorder.prepareDefaultAudio()
                Log.d(TAG, "Audio prepared? $a")
                val c = recorder.prepareVideo(
                    1920,
                    1080,
                    30,
                    6144000,
                    false,
                    2,
                    CameraHelper.getCameraOrientation(AppContextProvider.getAppContext()),
                    -1,
                    -1)

                Log.d(TAG, "Video Prepared? $c")

                // A file is opened and cleanup scheduled only when both audio and video prepared;
                // otherwise the thread ends after logging.
                if(a && c)
                {
                    try
                    {
                        // The path is stored before the recorder starts, so
                        // renamePreviousRecording can later find this file.
                        val fileName = startNewRecordFile()
                        recorder.startRecording(fileName)
                        restartCleanupSchedule()
                    }
                    catch (e : IOException)
                    {
                        Log.e(TAG, "startRecording: error starting fleetCam recording", e)
                    }
                }

            }

        }

        @JvmStatic
        fun stopRecording()
        {
            recorder.stopRecording()
            recorder.stopPreview()
            // shutdown lets a running trim finish but prevents further runs.
            cleanupExecutor?.shutdown()
        }

        @JvmStatic
        fun isRecording():Boolean
        {
            return recorder.isRecording()
        }

        @JvmStatic
        fun renamePreviousRecording() {
            if (::currentRecordFileLocation.isInitialized) {
                // Copied to a local before launching, so a later startNewRecordFile changing the
                // field does not change which file gets renamed.
                val lastFile = currentRecordFileLocation
                // A fresh scope per call on the IO dispatcher; the rename runs without blocking
                // the caller.
                CoroutineScope(Dispatchers.IO).launch {
                    renameFileWithMetadata(lastFile)
                }

            }

        }

        @JvmStatic
        fun startNewRecordFile() : String {
            // Example: the rollingBuffer directory path plus separator plus video-1000.mp4.
            currentRecordFileLocation = "${recordingDirectory.absolutePath}${File.separator}${createFileName()}"
            return currentRecordFileLocation
        }

        @JvmStatic
        fun createFileName() : String {
            return "video-" + System.currentTimeMillis() + ".mp4"
        }

        // Recomputed on each access, so ensureDirectory runs every time the directory is read.
        val recordingDirectory
            get() = File(AppContextProvider.getAppContext().getExternalFilesDir(null), "rollingBuffer").also {
                FileUtils.ensureDirectory(it)
            }

        // Returns null when the file cannot be opened or the duration is missing or not a number.
        private fun readDurationMillis(context: Context, file: File): Long? {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, Uri.fromFile(file))
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            val durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            retriever.release()
            return durStr?.toLongOrNull()
        }

        private fun renameFileWithMetadata(recordFile : String) {

            val file = File(recordFile)
            val filevideo = file.name
            // Matcher matchs the name portion of our file, and get the date and extension group.
            val matcher = newFilePattern.matcher(filevideo)
            // Only video-<digits>.mp4 names match; a renamed name fails because a dash follows the
            // digits instead of .mp4.
            if(!matcher.find())
                return

            val startTime = matcher.group(1)?.toLongOrNull() ?: return
            val extension = matcher.group(2)

            // Holds the file's duration in milliseconds; for video-1000.mp4 lasting 60000 ms the
            // new name is video-1000-60000.mp4.
            val averageTimestampMillis = readDurationMillis(AppContextProvider.getAppContext(), file)
            if (averageTimestampMillis != null) {
                val newName = "video-$startTime-$averageTimestampMillis$extension"
                val newFile = File(recordingDirectory, newName)

                // If renameTo fails the file keeps its original name and nothing is logged.
                if(file.renameTo(newFile)) Log.d(TAG, "created file: $newFile")

            }

        }

        private fun restartCleanupSchedule()
        {
            // shutdownNow interrupts any running trim, so only one schedule is active at a time.
            if(cleanupExecutor != null)
                cleanupExecutor?.shutdownNow()
            // Create a ScheduledExecutorService
            cleanupExecutor = Executors.newSingleThreadScheduledExecutor()
            // First trim runs 5 seconds after start, then 300000 ms (five minutes) after each
            // previous run ends.
            cleanupExecutor?.scheduleWithFixedDelay({
                trimOldRecordings()

            }, 5000, 300000, TimeUnit.MILLISECONDS)
        }



        private fun trimOldRecordings()
        {
            val numberFiles = countRecordings()
            Log.d(TAG, "number of files: $numberFiles")
            val percentageBusyMemory = usedStoragePercent()
            Log.d(TAG, "percentage Busy Memory: $percentageBusyMemory")


            val averageFileSizeStored = averageRecordingSize()
            // Keeps 5% of total space in reserve; e.g. 100 GB total, 10 GB available, 1 GB average
            // gives (10 - 5) / 1 = 5 files.
            val numberEstimatedFilesThatCanFit = (availableBytes() - (totalBytes() * 0.05).toLong()) / averageFileSizeStored

            Log.d(TAG, "Number of files that will fit: $numberEstimatedFilesThatCanFit")
            val desiredNumber = 25
            if(numberEstimatedFilesThatCanFit < desiredNumber)
            {
                // With 5 files fitting, 25 - 5 = 20 of the oldest files are deleted.
                var filesToDelete = (desiredNumber - numberEstimatedFilesThatCanFit).toInt()
                // The count is capped below what is stored, so the loop in deleteOldestFiles stays
                // within the listing and the newest file, the one being recorded, is kept.
                if(numberFiles - 1 < filesToDelete)
                {
                    Log.d(TAG, "we wanted to delete $filesToDelete but have only $numberFiles stored in RollingBuffer")
                    // countRecordings returning -1 or 0 gives -2 or -1 here, which coerceAtLeast
                    // raises to 0.
                    filesToDelete = (numberFiles - 1).coerceAtLeast(0)
                }
                Log.d(TAG, "we will delete $filesToDelete videos")
                val timeFile = deleteOldestFiles(filesToDelete)
                if(oldestFileTimestamp != timeFile)
                {
                    oldestFileTimestamp = timeFile
                }


            }
        }

        private fun deleteOldestFiles(count : Int) : Long
        {
            val directoryPath = recordingDirectory.absolutePath


            File(directoryPath).list()?.also{

                // Names sort by start timestamp as strings, which matches age while timestamps
                // have equal digit counts.
                it.sort() // sort files

                for(i in 0 until count)
                {
                    // Skips blank names; non-file entries are skipped by the isFile check.
                    if(!it[i].isNullOrBlank()) {

                        val file = File(directoryPath, it[i])
                        if (file.isFile) {
                            val isDeleted = file.delete()

                            Log.d(TAG, "File ${file.name} deleted: $isDeleted")
                        }
                    }
                }
                // no recording is left after the deletion
                if (count >= it.size) return -1
                // return a timestamp of the oldest recording.
                // this is the first element left in the sorted array (file name)
                // it should follow theis format: video-startDateTimestamp-LengthOfRecordingInMillis.mp4
                return it[count].split("-")[1].split(".")[0].toLong()

            }

            // Reached only when the directory cannot be listed.
            return -1
        }

        private fun countRecordings() : Int
        {
            val path = recordingDirectory.absolutePath
            File(path).list()?.also { return it.size }
            // -1 signals that the directory could not be listed.
            return -1
        }

        private fun averageRecordingSize() : Long
        {
            val numberRecordings = countRecordings().toDouble()
            if(numberRecordings <= 0.0) return 0L

            // We want to weight newest recordings higher.
            val initialValue = 0.2
            // Weights rise linearly from 0.2 by 1.6/n per index; for n = 4 they are 0.2, 0.6, 1.0,
            // 1.4, so newer files count more.
            val weightIncrementStep = 1.6 / numberRecordings

            // Entries are ordered by name, so higher indexes, and higher weights, go to later
            // start timestamps.
            val total = recordingDirectory.walk()
                .sortedBy { it.name }
                .mapIndexed { index, file ->
                    val weight = initialValue + (index * weightIncrementStep)
                    file.length() * weight
                }
                .sum()

            val averageSize = total / numberRecordings
            return averageSize.roundToLong()
        }

        private fun availableBytes() : Long
        {
            val stat = StatFs(recordingDirectory.absolutePath)
            // Counts only blocks available to the app, not every free block.
            return stat.availableBlocksLong * stat.blockSizeLong

        }
        private fun totalBytes() : Long
        {
            val stat = StatFs(recordingDirectory.absolutePath)
            return stat.blockCountLong * stat.blockSizeLong

        }

        private fun usedStoragePercent() : Long
        {
            val stat = StatFs(recordingDirectory.absolutePath)
            var totalSize = stat.blockCountLong * stat.blockSizeLong
            var usedSize = totalSize - stat.availableBlocksLong * stat.blockSizeLong
            // Integer division truncates, e.g. 37.9% becomes 37; the result is only logged.
            return usedSize*100/totalSize

        }

    }

}
