/*
 * Runs a background worker that polls queues held in native memory for four kinds of file work,
 * carries out each item through DocumentFile and the content resolver, and reports the outcome
 * through native callbacks keyed by the item's index. Paths are resolved below the persistent app
 * folder by openPersistentFile, which walks each directory segment and can create missing ones;
 * its error code is left in an instance field for the caller to forward. Files chosen in the
 * system picker arrive through a one-entry static slot and are loaded ahead of queued files. A
 * single PdfRenderer, tagged with an increasing id, lives in static fields: loading a PDF replaces
 * it, and page-render requests name the id they expect. Status codes are SUCCESS (0) or negative
 * values passed to the done callbacks.
 */
package com.garleno.ignis3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Each pass of run performs at most one item of work. A try method returns false only when its
 * queue yields a negative index (for loading, only when no picked file waits either). Once it has
 * reported an item it returns true, even when the item failed.
 */
class FileIoThread extends Thread {
    /**
     * One-entry hand-off from the file picker; null with index -1 means empty. It is filled by
     * setNextPickedFileToLoad and emptied by getNextPickedFileToLoad, both synchronized on the
     * class, so any one picked file goes to exactly one thread.
     */
    private static DocumentFile nextPickedFileToLoad = null;
    private static int nextPickedFileToLoadIndex = -1;
    /**
     * Static, so shared by every instance: the createDirectory and createFile calls in
     * openPersistentFile never run at the same time on two threads.
     */
    private static Object writePersistentFileMutex = new Object();
    /**
     * Incremented on each successful PDF open, so ids run 1, 2, 3 and 0 never names a renderer.
     */
    private static int pdfRendererIdGenerator = 0;
    /**
     * Id of the renderer held in staticPdfRenderer, or 0 when none is held. It is 0 exactly when
     * staticPdfRenderer is null, so a request for id 0 finds nothing.
     */
    private static int staticPdfRendererId = 0;
    /**
     * The descriptor stays open while the renderer reads from it, and both are closed together
     * when the next PDF is opened.
     */
    private static ParcelFileDescriptor staticPdfFileDescriptor = null;
    private static PdfRenderer staticPdfRenderer = null;

    /**
     * Receives the length the document reports and returns the largest length allowed for this
     * load; a longer file is refused with FILE_TOO_LARGE.
     */
    private native static long getMaxLengthOfFileToLoad(long nativeMemoryPointer, int index, long lengthFromGetLength);
    private native static long allocateMemoryForListing(long nativeMemoryPointer, int index, int count);
    /**
     * Completes a listing request. On every failure path listMemory is 0 and the error code gives
     * the cause.
     */
    private native static void doneWithListing(long nativeMemoryPointer, int index, long listMemory, int errorCode);
    private native static int getPdfRendererId(long nativeMemoryPointer, int index);
    private native static int getPdfPageNumber(long nativeMemoryPointer, int index);
    private native static int getPdfBufferCapacity(long nativeMemoryPointer, int index);
    /**
     * Static synchronized natives lock the class object, the same lock the Java static
     * synchronized methods take. Handing out an index therefore never overlaps a picked-file
     * hand-off or a renderer swap. A negative result means nothing is queued.
     */
    private native static synchronized int getIndexOfNextDirectoryToList(long nativeMemoryPointer);
    private native static synchronized int getIndexOfNextFileToLoad(long nativeMemoryPointer);
    private native static synchronized int getIndexOfNextFileToWrite(long nativeMemoryPointer);
    private native static synchronized int getIndexOfNextPdfPageToRender(long nativeMemoryPointer);
    private native static String getPathOfDirectoryToList(long nativeMemoryPointer, int index, String appFolderPath);
    private native static String getPathOfFileToLoad(long nativeMemoryPointer, int index);
    private native static String getPathOfFileToWrite(long nativeMemoryPointer, int index);
    private native static String getMimeOfFileToWrite(long nativeMemoryPointer, int index);
    private native static int getFileWriteMode(long nativeMemoryPointer, int index);
    /**
     * tryToLoadAFile calls this once for each item it takes. pdfRendererId is nonzero, or
     * pdfRendererError non-null, only after all of a PDF's bytes were loaded.
     */
    private native static void fileToLoadIsDoneProcessing(long nativeMemoryPointer, int index, int errorCode, int pdfRendererId, String pdfRendererError);
    private native static void fileToWriteIsDoneProcessing(long nativeMemoryPointer, int index, int errorCode);
    private native static void pageToRenderIsDoneProcessing(long nativeMemoryPointer, int index, int errorCode);
    /**
     * isFile is 1 for a regular file and 0 for a directory; directories are sent with lastModified
     * and length 0.
     */
    private native static void learnedContentInfo(long nativeMemoryPointer, int directoryIndex, long listMemory, int isFile, String name, long lastModified, long length);
    private native static void learnedNameOfFile(long nativeMemoryPointer, int index, String name);
    private native static void learnedLastModifiedTimeOfFile(long nativeMemoryPointer, int index, long lastModified);
    /**
     * buffer is the shared fileReadBuffer and only its first count bytes are new; the next read
     * overwrites it after this call returns.
     */
    private native static void loadedSomeFileBytes(long nativeMemoryPointer, int index, byte[] buffer, int count);
    private native static void renderedPdfPageRow(long nativeMemoryPointer, int index, int[] buffer, int row, int width, int height);
    /**
     * In rename mode these bytes carry the new name, decoded as UTF-8.
     */
    private native static byte[] getBytesToWrite(long nativeMemoryPointer, int index);

    /**
     * Status codes reported to the native done callbacks: 0 for success, and a negative value for
     * each failure cause.
     */
    private static final int SUCCESS = 0;
    private static final int COULDNT_OPEN_FILE_UNKNOWN_ERROR = -2;
    private static final int CANT_ACCESS_APP_FOLDER = -1;
    private static final int FILE_NOT_FOUND = -10;
    private static final int SUBDIRECTORY_NOT_FOUND = -11;
    private static final int COULDNT_GET_FILE_SIZE = -12;
    private static final int FILE_TOO_LARGE = -13;
    private static final int CONTENT_RESOLVER_OPEN_INPUT_STREAM_FAILED = -14;
    private static final int INPUT_STREAM_READ_FAILED = -15;
    private static final int PICKED_FILES_LOADING_THREAD_DISTRIBUTION_QUEUE_FULL = -16;
    private static final int FILE_PICKER_CANCELLED = -17;
    private static final int FILE_PICKER_FAILED_TO_GET_RESULT = -18;
    private static final int MEMORY_ALLOCATION_FAILED = -20;
    private static final int COULDNT_CREATE_SUBDIRECTORY = -21;
    private static final int COULDNT_CREATE_FILE = -22;
    private static final int CONTENT_RESOLVER_OPEN_OUTPUT_STREAM_FAILED = -23;
    private static final int OUTPUT_STREAM_WRITE_FAILED = -24;
    private static final int DELETE_FAILED = -25;
    private static final int RENAME_FAILED = -26;
    /**
     * The page-render codes reuse values such as -1 and -2 from the list above, but they are
     * passed only to pageToRenderIsDoneProcessing.
     */
    private static final int PDF_RENDERER_UNLOADED = -1;
    private static final int PDF_UNABLE_TO_OPEN_PAGE = -2;
    private static final int PDF_INSUFFICIENT_MEMORY = -3;
    private static final int PDF_COULDNT_CREATE_BITMAP = -4;
    private static final int PDF_COULDNT_CREATE_CANVAS = -5;
    private static final int PDF_UNKNOWN_ERROR = -6;

    /**
     * Sets the chunk size of each read in tryToLoadAFile. There is one array per thread, reused
     * for every chunk.
     */
    private byte[] fileReadBuffer = new byte[1000];

    /**
     * This thread's copy of the picker hand-off, set by getNextPickedFileToLoad at the start of
     * each load attempt.
     */
    private boolean loadPickedFile;
    private DocumentFile pickedFile;
    private int pickedFileIndex;
    /**
     * Out-value of openPersistentFile. It is held per instance, so concurrent threads don't
     * overwrite each other's error before it is forwarded.
     */
    private int openPersistentFileError;

    /**
     * Moves a waiting picked file into filesThread's fields and empties the slot, or clears those
     * fields when nothing waits. Being synchronized, it never gives the same file to two threads.
     */
    private static synchronized void getNextPickedFileToLoad(FileIoThread filesThread) {
        if (nextPickedFileToLoad != null) {
            filesThread.loadPickedFile = true;
            filesThread.pickedFile = nextPickedFileToLoad;
            filesThread.pickedFileIndex = nextPickedFileToLoadIndex;
            nextPickedFileToLoad = null;
            nextPickedFileToLoadIndex = -1;
        }
        else {
            filesThread.loadPickedFile = false;
            filesThread.pickedFile = null;
            filesThread.pickedFileIndex = -1;
        }
    }

    /**
     * The slot holds one file. If it is still taken, the new file is not queued and its own index
     * is finished at once with PICKED_FILES_LOADING_THREAD_DISTRIBUTION_QUEUE_FULL, leaving the
     * waiting file untouched.
     */
    public static synchronized void setNextPickedFileToLoad(DocumentFile nextPickedFile, int nextPickedFileIndex) {
        if (nextPickedFileToLoad == null) {
            nextPickedFileToLoad = nextPickedFile;
            nextPickedFileToLoadIndex = nextPickedFileIndex;
        }
        else {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, nextPickedFileIndex, PICKED_FILES_LOADING_THREAD_DISTRIBUTION_QUEUE_FULL, 0, null);
        }
    }

    /**
     * Finishes the picker's load index directly with FILE_PICKER_CANCELLED; no loading thread is
     * involved.
     */
    public static synchronized void filePickerCancelled(int index) {
        fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, index, FILE_PICKER_CANCELLED, 0, null);
    }

    /**
     * Finishes the picker's load index directly with FILE_PICKER_FAILED_TO_GET_RESULT, just as a
     * cancellation is finished.
     */
    public static synchronized void filePickerFailedToGetResult(int index) {
        fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, index, FILE_PICKER_FAILED_TO_GET_RESULT, 0, null);
    }

    /**
     * Walks filePath below appFolder and returns the DocumentFile found or created, or null with
     * openPersistentFileError set. With wantFile true it looks for, or creates, a regular file
     * of mimeType; with false, a directory. openPersistentFileError is meaningful only when null
     * is returned. Any exception, for example a null name, becomes
     * COULDNT_OPEN_FILE_UNKNOWN_ERROR.
     */
    private DocumentFile openPersistentFile(String filePath, String mimeType, boolean wantFile, boolean mkDirs, DocumentFile appFolder) {
        //Try to open the file.
        try {
            /*
            filePath may contain directory names separated by '/' or '\\'.  Each directory
            is opened in turn, or created when mkDirs is set.  Empty directory names are
            skipped.  The last part of the path is the name of the file itself, which can
            be a file or a directory.
            */
            DocumentFile fileInAppFolder = appFolder;
            // Each pass peels off the text before the first '/' or '\\'. For "a//b/c.txt" the
            // passes give "a", then "" (skipped), then "b", then no separator, which ends the loop
            // with filePath "c.txt".
            String nameOfNextDirectory;
            do {
                nameOfNextDirectory = null;

                for (int i = 0; i < filePath.length(); ++i) {
                    if (filePath.charAt(i) == '/' || filePath.charAt(i) == '\\') {
                        nameOfNextDirectory = filePath.substring(0, i);
                        filePath = filePath.substring(i + 1, filePath.length());
                        break;
                    }
                }

                // An empty name comes from a doubled or leading separator; such segments are
                // ignored rather than looked up.
                if (nameOfNextDirectory != null && fileInAppFolder != null && nameOfNextDirectory.length() != 0) {
                    // Repeats only when a creation came back renamed and a directory with the
                    // wanted name now exists; the next scan then finds it.
                    while (true) {
                        DocumentFile[] files = fileInAppFolder.listFiles();

                        int i = 0;
                        // Linear scan of the children for a directory with this exact,
                        // case-sensitive name; regular files with the same name are passed over.
                        while (i < files.length) {
                            DocumentFile file = files[i];
                            if (!file.isDirectory()) {
                                ++i;
                                continue;
                            }
                            if (file.getName().equals(nameOfNextDirectory)) {
                                fileInAppFolder = file;
                                break;
                            }
                            ++i;
                        }

                        // The inner break leaves i at the match, so i below files.length means the
                        // directory was found.
                        if (i != files.length) {
                            break;
                        }

                        if (mkDirs) {
                            //Create the directory specified by the path.
                            DocumentFile newDirectory;
                            synchronized (writePersistentFileMutex) {
                                newDirectory = fileInAppFolder.createDirectory(nameOfNextDirectory);
                            }

                            //Couldn't create the subdirectory.
                            if (newDirectory == null) {
                                openPersistentFileError = COULDNT_CREATE_SUBDIRECTORY;
                                return null;
                            }

                            //Sanity check: createDirectory didn't fail, make sure the returned file had the expected name.
                            // The provider renames when the name is taken. Another thread's new
                            // directory of that name is found on the next pass; a file of that name
                            // would make the same renamed directory on every pass.
                            if (!newDirectory.getName().equals(nameOfNextDirectory)) {
                                newDirectory.delete();
                                DocumentFile existing = fileInAppFolder.findFile(nameOfNextDirectory);
                                if (existing != null && existing.isDirectory()) {
                                    // continue reruns the scan above, which now matches the
                                    // existing directory and breaks out.
                                    continue;
                                }
                                openPersistentFileError = COULDNT_CREATE_SUBDIRECTORY;
                                return null;
                            }

                            // The new directory becomes the parent for the next segment.
                            fileInAppFolder = newDirectory;
                            break;
                        }
                        else {
                            //Failed to open the persistent directory.
                            openPersistentFileError = SUBDIRECTORY_NOT_FOUND;
                            return null;
                        }
                    }
                }
            } while (nameOfNextDirectory != null);

            //At this point, nameOfNextDirectory is null and filePath is the name of the actual file.
            //Look if the file exists.
            DocumentFile[] files = fileInAppFolder.listFiles();
            // A match needs both the name and the kind. With wantFile true only regular files
            // count, with false only directories, so a directory named like the wanted file is not
            // returned.
            for (int i = 0; i < files.length; ++i) {
                DocumentFile file = files[i];
                if (!((file.isFile() && wantFile) || (file.isDirectory() && !wantFile))) {
                    continue;
                }
                //The file already exists!
                if (file.getName().equals(filePath)) {
                    return file;
                }
            }

            // mkDirs decides the last segment as it did the directories: create it, or fail with
            // FILE_NOT_FOUND.
            if (mkDirs) {
                //Create the specified file.
                DocumentFile fileToReturn = null;
                synchronized (writePersistentFileMutex) {
                    if (wantFile) {
                        fileToReturn = fileInAppFolder.createFile(mimeType, filePath);
                    }
                    else {
                        fileToReturn = fileInAppFolder.createDirectory(filePath);
                    }
                }

                //Found the existing persistent folder, but couldn't create the persistent file.
                if (fileToReturn == null) {
                    openPersistentFileError = COULDNT_CREATE_FILE;
                    return fileToReturn;
                }

                openPersistentFileError = SUCCESS;
                return fileToReturn;
            }
            else {
                //Failed to open the persistent file.
                openPersistentFileError = FILE_NOT_FOUND;
                return null;
            }
        }
        catch (Exception e) {
            openPersistentFileError = COULDNT_OPEN_FILE_UNKNOWN_ERROR;
            return null;
        }
    }

    /**
     * Returns false only when no listing is queued; otherwise the request gets exactly one
     * doneWithListing call. The directory is opened with mkDirs set, so a missing directory or
     * parent is created and then listed, not reported as missing.
     */
    private boolean tryToListADirectory() {
        int index = getIndexOfNextDirectoryToList(MainApplication.nativeMemoryPointer);
        if (index < 0) {
            return false;
        }

        DocumentFile appFolder = MainApplication.instance.getPersistentAppFolder();
        if (appFolder != null) {
            // getPathOfDirectoryToList receives the app folder's path as well as the index.
            DocumentFile dirInAppFolder = openPersistentFile(getPathOfDirectoryToList(MainApplication.nativeMemoryPointer, index, MainApplication.getPersistentAppFolderPath()), null, false, true, appFolder);
            if (dirInAppFolder != null) {
                DocumentFile[] files = dirInAppFolder.listFiles();

                // The first pass counts entries with the same test the filling pass applies below:
                // a non-null name, and a file or a directory. The bulk allocation is thus sized
                // for the entries learnedContentInfo adds.
                int listingCount = 0;
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].getName() != null && (files[i].isFile() || files[i].isDirectory())) {
                        ++listingCount;
                    }
                }

                //Bulk allocate the memory for the native object that will contain the contents of the listing.
                long listMemory = allocateMemoryForListing(MainApplication.nativeMemoryPointer, index, listingCount);
                // A 0 result means allocation failed; the listing is finished with that 0 and no
                // entries are sent.
                if (listMemory == 0) {
                    doneWithListing(MainApplication.nativeMemoryPointer, index, listMemory, MEMORY_ALLOCATION_FAILED);
                    return true;
                }

                for (int i = 0; i < files.length; ++i) {
                    String name = files[i].getName();
                    int isFile = -1;
                    long lastModified = 0;
                    long length = 0;

                    if (name == null) {
                        continue;
                    }

                    if (files[i].isFile()) {
                        isFile = 1;
                        lastModified = files[i].lastModified();
                        length = files[i].length();
                    }
                    else {
                        if (!files[i].isDirectory()) {
                            continue;
                        }
                        isFile = 0;
                    }

                    //This function will add the content info to the native listing memory.
                    learnedContentInfo(MainApplication.nativeMemoryPointer, index, listMemory, isFile, name, lastModified, length);
                }

                doneWithListing(MainApplication.nativeMemoryPointer, index, listMemory, SUCCESS);
            }
            else {
                doneWithListing(MainApplication.nativeMemoryPointer, index, 0, openPersistentFileError);
            }
        }
        else {
            doneWithListing(MainApplication.nativeMemoryPointer, index, 0, CANT_ACCESS_APP_FOLDER);
        }

        return true;
    }

    /**
     * Picked files come first: a waiting one is taken, used without any path lookup and finished
     * under the picker's index. Only when none waits is the native load queue polled. Each taken
     * item ends with exactly one fileToLoadIsDoneProcessing call.
     */
    private boolean tryToLoadAFile() {
        getNextPickedFileToLoad(this);

        int index;
        DocumentFile file;
        if (loadPickedFile) {
            index = pickedFileIndex;
            file = pickedFile;
            // Drops this thread's reference now that the local variable holds the file.
            pickedFile = null;
        }
        else {
            index = getIndexOfNextFileToLoad(MainApplication.nativeMemoryPointer);
            if (index < 0) {
                return false;
            }

            DocumentFile appFolder = MainApplication.instance.getPersistentAppFolder();
            if (appFolder == null) {
                fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, index, CANT_ACCESS_APP_FOLDER, 0, null);
                return true;
            }

            String path = getPathOfFileToLoad(MainApplication.nativeMemoryPointer, index);
            // With a null mime type and mkDirs false, loading never creates anything, so a missing
            // path ends with SUBDIRECTORY_NOT_FOUND or FILE_NOT_FOUND.
            file = openPersistentFile(path, null, true, false, appFolder);
        }

        if (file == null) {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, index, openPersistentFileError, 0, null);
            return true;
        }

        boolean isPdf = false;
        String name = file.getName();
        if (name != null) {
            //Give the name back to the native side.
            learnedNameOfFile(MainApplication.nativeMemoryPointer, index, name);

            // Locale.ROOT keeps the lower-casing independent of the device language, so
            // "Report.PDF" is detected the same way everywhere. A file with no name is never
            // treated as a PDF, and no name is reported for it.
            String nameLowercase = name.toLowerCase(Locale.ROOT);
            if (nameLowercase != null && nameLowercase.endsWith(".pdf")) {
                isPdf = true;
            }
        }

        long length = file.length();
        // A length of 0 is taken to mean the size is unknown, so an empty file also ends here with
        // COULDNT_GET_FILE_SIZE.
        if (length == 0) {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, index, COULDNT_GET_FILE_SIZE, 0, null);
            return true;
        }
        if (length > getMaxLengthOfFileToLoad(MainApplication.nativeMemoryPointer, index, length)) {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, index, FILE_TOO_LARGE, 0, null);
            return true;
        }

        long lastModified = file.lastModified();
        // The name and modification time reach the native side before any bytes do, and they are
        // sent even when opening or reading the stream fails below.
        learnedLastModifiedTimeOfFile(MainApplication.nativeMemoryPointer, index, lastModified);

        InputStream inputStream = null;
        try {
            inputStream = MainApplication.instance.getContentResolver().openInputStream(file.getUri());
        }
        catch (Exception e) {
            //Fine, this is caught by the following null check.
        }
        if (inputStream == null) {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, index, CONTENT_RESOLVER_OPEN_INPUT_STREAM_FAILED, 0, null);
            return true;
        }

        int lengthLoaded = 0;
        try {
            // Reads until the delivered total reaches the reported length or the stream ends. For
            // a length of 2500 read in full chunks, loadedSomeFileBytes gets 1000, 1000 and 500
            // bytes. A read returning 0 or -1 stops the loop.
            while (lengthLoaded < length) {
                int numberRead = inputStream.read(fileReadBuffer, 0, fileReadBuffer.length);
                if (numberRead > 0) {
                    loadedSomeFileBytes(MainApplication.nativeMemoryPointer, index, fileReadBuffer, numberRead);
                    lengthLoaded += numberRead;
                }
                else {
                    break;
                }
            }
        }
        catch (Exception e) {
            //Fine, this is caught by the following check.
        }
        finally {
            // Runs on both the normal and the exception path, so the stream is closed before any
            // result is reported.
            try {
                inputStream.close();
            }
            catch (Exception e) {
                //Fine, nothing more to do with the stream.
            }
        }

        // Fewer bytes than the reported length, from an early end or an exception, fail the load
        // even though some chunks were already delivered.
        if (lengthLoaded < length) {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, index, INPUT_STREAM_READ_FAILED, 0, null);
            return true;
        }

        int rendererId = 0;
        String pdfRendererError = null;
        // The renderer is opened only after the bytes have loaded. If opening fails, the load
        // still reports SUCCESS, with id 0 and the error text in pdfRendererError.
        if (isPdf) {
            Object result = openPdfForRendering(file);
            if (result instanceof String) {
                pdfRendererError = (String)result;
            }
            else if (result instanceof Integer) {
                rendererId = (Integer)result;
            }
        }

        fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, index, SUCCESS, rendererId, pdfRendererError);

        return true;
    }

    /**
     * Returns an Integer id on success or a String describing the failure. Any previous renderer
     * and descriptor are closed first, the renderer before the descriptor it reads from, so a
     * failed open leaves no renderer at all. Holding the class lock keeps getPdfRendererWithId
     * from seeing a half-swapped state.
     */
    private static synchronized Object openPdfForRendering(DocumentFile file) {
        if (staticPdfRenderer != null) {
            try {
                staticPdfRenderer.close();
            }
            catch (Exception e) {
                //Fine, just don't store it.
            }
            staticPdfRenderer = null;
        }
        if (staticPdfFileDescriptor != null) {
            try {
                staticPdfFileDescriptor.close();
            }
            catch (Exception e) {
                //Fine, just don't store it.
            }
            staticPdfFileDescriptor = null;
        }

        String pdfRendererError = null;
        try {
            // Opened read-only through the content resolver, since PdfRenderer takes a seekable
            // file descriptor rather than a stream.
            staticPdfFileDescriptor = MainApplication.instance.getContentResolver().openFileDescriptor(file.getUri(), "r");
            if (staticPdfFileDescriptor != null) {
                staticPdfRenderer = new PdfRenderer(staticPdfFileDescriptor);
                ++pdfRendererIdGenerator;
                staticPdfRendererId = pdfRendererIdGenerator;
                return staticPdfRendererId;
            }
            else {
                pdfRendererError = "ParcelFileDescriptor is null";
            }
        }
        catch (Exception e) {
            pdfRendererError = e.toString();
        }

        // Reached on every failure. Clearing the id makes requests for the old id find nothing,
        // matching the renderer that was closed above.
        staticPdfRendererId = 0;
        return pdfRendererError;
    }

    /**
     * Returns the held renderer only when the requested id is the current one. A request made for
     * a PDF loaded earlier gets null, and its page is reported as PDF_RENDERER_UNLOADED.
     */
    private static synchronized PdfRenderer getPdfRendererWithId(int rendererId) {
        if (staticPdfRendererId == rendererId) {
            return staticPdfRenderer;
        }
        else {
            return null;
        }
    }

    /**
     * Returns false only when no write is queued; every taken item ends with one
     * fileToWriteIsDoneProcessing call. The target is opened with mkDirs set, so missing
     * directories and the file itself are created before any delete, rename or write.
     */
    private boolean tryToWriteAFile() {
        int index = getIndexOfNextFileToWrite(MainApplication.nativeMemoryPointer);
        if (index < 0) {
            return false;
        }

        String pathOfFileToWrite = getPathOfFileToWrite(MainApplication.nativeMemoryPointer, index);
        String mimeOfFileToWrite = getMimeOfFileToWrite(MainApplication.nativeMemoryPointer, index);
        int fileWriteMode = getFileWriteMode(MainApplication.nativeMemoryPointer, index); //0: write (no bytes: delete), 1: append, 2: rename, other: write
        byte[] bytesToWrite = getBytesToWrite(MainApplication.nativeMemoryPointer, index);

        // A null from any of the native getters is reported as MEMORY_ALLOCATION_FAILED; all three
        // values are fetched before any is checked.
        if (pathOfFileToWrite == null) {
            fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, MEMORY_ALLOCATION_FAILED);
            return true;
        }

        if (mimeOfFileToWrite == null) {
            fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, MEMORY_ALLOCATION_FAILED);
            return true;
        }

        if (bytesToWrite == null) {
            fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, MEMORY_ALLOCATION_FAILED);
            return true;
        }

        DocumentFile appFolder = MainApplication.instance.getPersistentAppFolder();
        if (appFolder == null) {
            fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, CANT_ACCESS_APP_FOLDER);
            return true;
        }

        DocumentFile fileInAppFolder = openPersistentFile(pathOfFileToWrite, mimeOfFileToWrite, true, true, appFolder);
        if (fileInAppFolder == null) {
            fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, openPersistentFileError);
            return true;
        }

        // Deletion needs both mode 0 and an empty byte array. Empty bytes in append mode append
        // nothing, and in the other write modes they truncate the file to empty.
        if (bytesToWrite.length == 0 && fileWriteMode == 0) {
            //Mode 0 with no bytes = delete file.
            if (!fileInAppFolder.delete()) {
                fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, DELETE_FAILED);
                return true;
            }
        }
        else if (fileWriteMode == 2) {
            try {
                // The bytes are decoded as UTF-8 to give the new name. renameTo returns false when
                // the provider refuses, for example when the name is taken.
                if (!fileInAppFolder.renameTo(new String(bytesToWrite, StandardCharsets.UTF_8))) {
                    fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, RENAME_FAILED);
                    return true;
                }
            }
            catch (Exception e) {
                fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, RENAME_FAILED);
                return true;
            }
            // Rename reports and returns here, so it never reaches the shared SUCCESS call at the
            // end.
            fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, SUCCESS);
            return true;
        }
        else {
            OutputStream outputStream = null;
            try {
                // Mode 1 appends. Mode 0 with bytes, and every mode other than 1 and 2, truncates
                // the file and rewrites it.
                if (fileWriteMode == 1) {
                    outputStream = MainApplication.instance.getContentResolver().openOutputStream(fileInAppFolder.getUri(), "wa"); //wa: write append
                }
                else {
                    outputStream = MainApplication.instance.getContentResolver().openOutputStream(fileInAppFolder.getUri(), "wt"); //wt: write truncate existing file
                }
            } catch (Exception e) {
                //Fine, this is caught by the following null check.
            }
            if (outputStream == null) {
                fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, CONTENT_RESOLVER_OPEN_OUTPUT_STREAM_FAILED);
                return true;
            }
            try {
                // All bytes go in one write call. On an exception the failure is reported first,
                // and the finally block closes the stream as the method returns.
                outputStream.write(bytesToWrite);
            }
            catch (Exception e) {
                fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, OUTPUT_STREAM_WRITE_FAILED);
                return true;
            }
            finally {
                try {
                    outputStream.close();
                }
                catch (Exception e) {
                    //Fine, nothing more to do with the stream.
                }
            }
        }

        fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, SUCCESS);
        return true;
    }

    /**
     * Returns false only when no page is queued. The renderer is looked up by the id stored with
     * the request, so a request for a PDF that has since been replaced fails with
     * PDF_RENDERER_UNLOADED. The page is sized to the largest whole multiple of its reduced aspect
     * ratio that fits the native buffer, or scaled below it when none fits, then rendered on white
     * and sent row by row.
     */
    private boolean tryToRenderAPdfPage() {
        int index = getIndexOfNextPdfPageToRender(MainApplication.nativeMemoryPointer);
        if (index < 0) {
            return false;
        }

        PdfRenderer renderer = getPdfRendererWithId(getPdfRendererId(MainApplication.nativeMemoryPointer, index));
        if (renderer == null) {
            pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, index, PDF_RENDERER_UNLOADED);
            return true;
        }

        PdfRenderer.Page page = null;
        try {
            // The page number goes straight to openPage; an out-of-range number throws and ends in
            // PDF_UNKNOWN_ERROR.
            page = renderer.openPage(getPdfPageNumber(MainApplication.nativeMemoryPointer, index));
            if (page == null) {
                pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, index, PDF_UNABLE_TO_OPEN_PAGE);
                return true;
            }

            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();
            // Euclid's algorithm reduces width and height by their greatest common divisor, so
            // 600x800 becomes 3x4.
            int gcd = pageWidth;
            int n = pageHeight;
            while (n != 0) {
                int temp = gcd % n;
                gcd = n;
                n = temp;
            }
            pageWidth /= gcd;
            pageHeight /= gcd;

            //Scale the reduced aspect ratio up as far as the buffer allows.
            int pdfBufferCapacity = getPdfBufferCapacity(MainApplication.nativeMemoryPointer, index);
            int multiplier = 0;
            // Finds the largest multiplier whose scaled pixel count fits. With 3x4 and a capacity
            // of 480000 pixels, 12*200*200 = 480000 fits and 12*201*201 does not, so the page is
            // rendered at 600x800.
            while (pageWidth * pageHeight * (multiplier + 1) * (multiplier + 1) <= pdfBufferCapacity) {
                ++multiplier;
            }
            // When not even one copy fits, as for an A4 page (595x842, gcd 1) under 500990 pixels,
            // the reduced ratio is scaled down to fit instead, as near as whole pixels allow.
            double scale = multiplier > 0 ? multiplier : Math.sqrt((double)pdfBufferCapacity / (pageWidth * pageHeight));
            // Casting truncates. With 595x842 and a capacity of 250495, scale is about 0.7071 and
            // the page becomes 420x595, which is 249900 pixels and within the capacity.
            pageWidth = (int)(pageWidth * scale);
            pageHeight = (int)(pageHeight * scale);

            // A size of 0 means the buffer can't hold even a page scaled down to one pixel wide or
            // high.
            if (pageWidth == 0 || pageHeight == 0) {
                page.close();
                pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, index, PDF_INSUFFICIENT_MEMORY);
                return true;
            }

            // ARGB_8888 stores one int per pixel, the format getPixels copies into rowBuffer
            // below.
            Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                page.close();
                pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, index, PDF_COULDNT_CREATE_BITMAP);
                return true;
            }

            Canvas canvas = new Canvas(bitmap);
            // PdfRenderer draws only what the page paints, so the white fill gives the page a
            // background instead of transparent pixels.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);

            // A null clip and a null transform render the whole page stretched to the bitmap's
            // size.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // The page is not needed once its pixels are in the bitmap, so it is closed before the
            // row-by-row hand-over.
            page.close();

            // One array of pageWidth ints is reused. Each call sends one row with its index and
            // the full size, so rows arrive in order from 0 to pageHeight - 1.
            int[] rowBuffer = new int[pageWidth];
            for (int row = 0; row < pageHeight; ++row) {
                bitmap.getPixels(rowBuffer, 0, pageWidth, 0, row, pageWidth, 1);
                renderedPdfPageRow(MainApplication.nativeMemoryPointer, index, rowBuffer, row, pageWidth, pageHeight);
            }

            pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, index, SUCCESS);
            return true;
        }
        catch (Exception e) {
            // A page left open would make the renderer refuse every later page.
            try {
                page.close();
            }
            catch (Exception closeError) {
                //Fine, the page was never opened or is already closed.
            }
            pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, index, PDF_UNKNOWN_ERROR);
            return true;
        }
    }

    /**
     * Polls forever in a fixed priority: a pending write always goes before a render, a render
     * before a listing, and a listing before a load. The || stops at the first method that handled
     * an item, and the loop then starts again from writes.
     */
    @Override
    public void run() {
        while (true) {
            boolean didSomething = tryToWriteAFile()
                                || tryToRenderAPdfPage()
                                || tryToListADirectory()
                                || tryToLoadAFile();
            if (!didSomething) {
                try {
                    // Sleeps 10 ms only after a pass found all four queues empty; an interrupt is
                    // ignored and polling resumes.
                    Thread.sleep(10);
                }
                catch (Exception e) {
                }
            }
        }
    }
}
