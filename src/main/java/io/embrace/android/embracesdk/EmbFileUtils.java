/*
 * Stores SDK state as Java-serialized objects in the app's internal files directory. There is one
 * file per EmbFileCache constant, plus a separate session-info file. Every read or write first
 * turns the cache kind into a FileProvider content URI under a "caches" folder. It then keeps only
 * that URI's last path segment and opens the file of that name directly in filesDir. Writers
 * replace the whole file and wrap failures in EmbraceSdkException. Readers treat I/O failure as
 * absent data and throw only on unknown classes or failed closes.
 */
package io.embrace.android.embracesdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import io.embrace.android.embracesdk.helpers.EmbFileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static constants and static methods, and the private constructor blocks instances, so
 * each call rebuilds its file path from Embrace.getContext().
 */
class EmbFileUtils {

    /**
     * Size cap of 3 * 1024 * 1024 = 3,145,728 bytes, checked only by readCollectionFromFile and
     * readStringFromFile; a file strictly larger is deleted unread.
     */
    private static final long MAX_FILE_SIZE_IN_BYTES = 3 * 1024 * 1024;

    /**
     * Authority prefix; both URI builders append ":" and the id from getApplicationId, so a
     * hostAppId meta-data value X gives this prefix plus ":X", which must name a registered
     * provider or getUriForFile throws.
     */
    private static final String EmbFileProvider = "io.embrace.android.embracesdk.fileprovider";
    /**
     * Meta-data key looked up by getApplicationId.
     */
    private static final String EmbHostApplicationId = "hostAppId";
    /**
     * Folder under filesDir that both URI builders create and resolve names against, although the
     * data files are opened by name directly in filesDir.
     */
    private static final String EmbCachesDirectory = "caches";

    /**
     * The session info file, filesDir/sessions, apart from the EmbFileCacheSessions cache.
     */
    private static final String EmbSessionInfoFileName = "sessions";

    /**
     * Each of these names becomes the last URI segment in getPathForCache, and so the file name in
     * filesDir, for one EmbFileCache constant; they must stay distinct or two caches would share
     * one file.
     */
    private static final String EmbSessionCacheFilePath = "cached.sessions";
    private static final String EmbEventCacheFilePath = "events";
    private static final String EmbConfigCacheFilePath = "config";
    private static final String EmbNetworkTrafficCacheFilePath = "network";
    private static final String EmbCpuProfilingCacheFilePath = "cpu";
    private static final String EmbMemoryProfilingCacheFilePath = "memory";
    private static final String EmbActiveStoriesCacheFilePath = "stories";

    private static final String EmbFailedEventsCacheFilePath = "failed.events";
    private static final String EmbFailedSessionsCacheFilePath = "failed.sessions";
    private static final String EmbUnsentSessionsCacheFilePath = "unsent.sessions";
    private static final String EmbTerminationMessageCacheFilePath = "termination.message";
    private static final String EmbFailedSessionStartMessagesCacheFilePath = "failed.session_start_messages";
    private static final String EmbFailedScreenshotsCacheFilePath = "failed.screenshots";
    private static final String EmbFailedDebugMessagesCacheFilePath = "failed.debug.messages";


    private EmbFileUtils() {
    }

    /**
     * Maps a cache kind to a content URI for its file inside filesDir/caches. A constant with no
     * case leaves the result null, and callers then throw NullPointerException on
     * getLastPathSegment.
     */
    static Uri getPathForCache(EmbFileCache fileCache) {
        final File cachesDir = new File(Embrace.getContext().getFilesDir(), EmbCachesDirectory);
        // Rebuilt on every call, so each path lookup also queries the PackageManager through
        // getApplicationId.
        final String authority = EmbFileProvider + ":" + getApplicationId();
        Uri uri = null;
        // Created before the URI is built; mkdir returns false for an existing folder and that
        // result is ignored.
        cachesDir.mkdir();
        switch (fileCache) {
            case EmbFileCacheConfig:
                // FileProvider.getUriForFile throws IllegalArgumentException when the file's
                // canonical path lies outside every root configured for this authority.
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbConfigCacheFilePath));
                break;
            case EmbFileCacheEvents:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbEventCacheFilePath));
                break;
            case EmbFileCacheSessions:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbSessionCacheFilePath));
                break;
            case EmbFileCacheRequests:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbNetworkTrafficCacheFilePath));
                break;
            case EmbFileCacheCPUSpikes:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbCpuProfilingCacheFilePath));
                break;
            case EmbFileCacheMemory:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbMemoryProfilingCacheFilePath));
                break;
            case EmbFileCacheActiveStories:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbActiveStoriesCacheFilePath));
                break;
            case EmbFileCacheFailedEvents:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbFailedEventsCacheFilePath));
                break;
            case EmbFileCacheFailedSessions:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbFailedSessionsCacheFilePath));
                break;
            case EmbFileCacheUnsentSessions:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbUnsentSessionsCacheFilePath));
                break;
            case EmbFileCacheTerminationMessage:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbTerminationMessageCacheFilePath));
                break;
            case EmbFileCacheFailedSessionStartMessages:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbFailedSessionStartMessagesCacheFilePath));
                break;
            case EmbFileCacheFailedScreenshots:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbFailedScreenshotsCacheFilePath));
                break;
            case EmbFileCacheFailedDebugMessages:
                uri = FileProvider.getUriForFile(Embrace.getContext(), authority, new File(cachesDir, EmbFailedDebugMessagesCacheFilePath));
                break;
        }
        return uri;
    }

    /**
     * Returns the map written by updateSessionInfoFileContents, or null when the file is missing
     * or unreadable, since every IOException, including a corrupt stream header, is only logged.
     */
    static Map<String, Object> readSessionInfoFile() throws EmbraceSdkException {
        // The URI serves only for its last segment, "sessions", so this opens filesDir/sessions
        // rather than a file in the caches folder.
        File file = new File(Embrace.getContext().getFilesDir(), pathForSessionInfoFile().getLastPathSegment());
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        Map<String, Object> sessionInfoFileContents = null;
        try {
            fileInputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(fileInputStream);
            // The cast checks only that the object is a Map; any other type raises
            // ClassCastException, which no catch here handles, and key and value types go
            // unchecked until used.
            sessionInfoFileContents = (Map<String, Object>) objectInputStream.readObject();

        } catch (IOException e) {
            EmbLogger.logDebug("no file at session info path");
        } catch (ClassNotFoundException e) {
            EmbLogger.logDebug("session info file incorrect format");
            throw new EmbraceSdkException("session info file incorrect format", e);
        } finally {
            // Closing the file stream first is harmless for reading; a close failure throws, and
            // because it happens in finally it replaces any exception already in flight.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (IOException e) {
                EmbLogger.logError("error closing input stream", e);
                throw new EmbraceSdkException("no file found for session info", e);
            }
        }
        return sessionInfoFileContents;
    }

    /**
     * Replaces the whole session-info file with one serialized map, since FileOutputStream
     * truncates; to add a key, read the map with readSessionInfoFile, change it and pass it back.
     */
    static void updateSessionInfoFileContents(Map<String, Object> sessionInfoFileContents) throws EmbraceSdkException {
        File sessionInfoFile = new File(Embrace.getContext().getFilesDir(), pathForSessionInfoFile().getLastPathSegment());
        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(sessionInfoFile);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(sessionInfoFileContents);
        } catch (FileNotFoundException e) {
            EmbLogger.logError("no file found for session info", e);
            throw new EmbraceSdkException("no file found for session info", e);
        } catch (IOException e) {
            EmbLogger.logError("error opening input stream", e);
            throw new EmbraceSdkException("error opening input stream", e);
        } finally {
            try {
                // The object stream closes first so its buffered bytes are flushed into the file
                // stream; that close also closes the file stream, making the second close a no-op.
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                EmbLogger.logError("error closing output stream", e);
                throw new EmbraceSdkException("error closing output stream", e);
            }
        }
    }

    /**
     * Serializes the whole map as one object into the cache's file, replacing prior contents. The
     * bound covers values only; a map class that isn't Serializable fails with
     * NotSerializableException, reported as EmbraceSdkException.
     */
    static <T extends Serializable> void saveMapToFile(Map<String, T> saveMap, EmbFileCache cache) throws EmbraceSdkException {
        File saveFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(saveFile);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(saveMap);
        } catch (FileNotFoundException e) {
            EmbLogger.logError("no file found for " + cache.name(), e);
            throw new EmbraceSdkException("no file found for " + cache.name(), e);
        } catch (IOException e) {
            EmbLogger.logError("error opening input stream", e);
            e.printStackTrace();
            throw new EmbraceSdkException("error opening input stream", e);
        } finally {
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                EmbLogger.logError("error closing output stream", e);
                throw new EmbraceSdkException("error closing output stream", e);
            }
        }
    }

    /**
     * Unlike readSessionInfoFile, returns an empty HashMap, never null, when the file is missing
     * or unreadable. Entries are copied into a fresh HashMap, so the caller always gets that
     * mutable type, and no size cap applies here.
     */
    static <T extends Serializable> Map<String, T> readMapFromFile(EmbFileCache cache) throws EmbraceSdkException {
        final Map<String, T> mapToRead = new HashMap<>();
        final File readFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new FileInputStream(readFile);
            objectInputStream = new ObjectInputStream(fileInputStream);
            Map<String, T> map = (Map<String, T>) objectInputStream.readObject();
            mapToRead.putAll(map);
        } catch (IOException e) {
            EmbLogger.logDebug("no file at path " + cache.name());

        } catch (ClassNotFoundException e) {
            EmbLogger.logDebug("file incorrect format");
            throw new EmbraceSdkException("file incorrect format", e);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (IOException e) {
                EmbLogger.logError("error closing input stream", e);
                throw new EmbraceSdkException("no file found for session info", e);
            }
        }
        return mapToRead;
    }

    /**
     * Writes the collection as a single object, so reading it back yields the same collection
     * class, which readCollectionFromFile then copies into an ArrayList.
     */
    static <T extends Serializable> void saveCollectionToFile(Collection<T> collection, EmbFileCache cache) throws EmbraceSdkException {
        File saveFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(saveFile);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(collection);
        } catch (FileNotFoundException e) {
            EmbLogger.logError("no file found for " + cache.name(), e);
            throw new EmbraceSdkException("no file found for " + cache.name(), e);
        } catch (IOException e) {
            EmbLogger.logError("error opening input stream", e);
            throw new EmbraceSdkException("error opening input stream", e);
        } finally {
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                EmbLogger.logError("error closing output stream", e);
                throw new EmbraceSdkException("error closing output stream", e);
            }
        }
    }

    /**
     * Returns an ArrayList that is empty when the file was too large, missing or unreadable, and
     * never null.
     */
    static <T extends Serializable> Collection<T> readCollectionFromFile(EmbFileCache cache) throws EmbraceSdkException {
        Collection<T> collection = new ArrayList<>();
        File readFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());

        // Example: a 4,000,000-byte file exceeds 3,145,728, is deleted, and the empty list
        // returns; a file of exactly 3,145,728 bytes is still read, because the test is strictly
        // greater.
        if (!deleteFileIfExceedsSize(readFile, MAX_FILE_SIZE_IN_BYTES)) {

            FileInputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                fileInputStream = new FileInputStream(readFile);
                objectInputStream = new ObjectInputStream(fileInputStream);
                collection.addAll((Collection<T>) objectInputStream.readObject());
            } catch (IOException e) {
                EmbLogger.logDebug("no file at path " + cache.name());

            } catch (ClassNotFoundException e) {
                EmbLogger.logDebug("file incorrect format");
                throw new EmbraceSdkException("file incorrect format", e);
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
        }
        return collection;
    }

    /**
     * Returns the stored String, or null when the file was oversized (and is then deleted),
     * missing or unreadable; a stored object of another type raises ClassCastException.
     */
    static String readStringFromFile(EmbFileCache cache) throws EmbraceSdkException {
        String stringToRead = null;
        File readFile = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());
        if (!deleteFileIfExceedsSize(readFile, MAX_FILE_SIZE_IN_BYTES)) {

            FileInputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                fileInputStream = new FileInputStream(readFile);
                objectInputStream = new ObjectInputStream(fileInputStream);
                stringToRead = (String) objectInputStream.readObject();
            } catch (IOException e) {
                EmbLogger.logDebug("no file at path " + cache.name());

            } catch (ClassNotFoundException e) {
                EmbLogger.logDebug("file incorrect format");
                throw new EmbraceSdkException("file incorrect format", e);
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    EmbLogger.logError("error closing input stream", e);
                    throw new EmbraceSdkException("no file found for session info", e);
                }
            }
        }
        return stringToRead;
    }

    /**
     * Deletes the cache's file in filesDir if present; a missing file is a no-op, and the delete
     * result is ignored, so a failed delete goes unreported.
     */
    static void removeFileAtPath(EmbFileCache cache) {
        File fileToRemove = new File(Embrace.getContext().getFilesDir(), getPathForCache(cache).getLastPathSegment());
        if (fileToRemove != null && fileToRemove.exists()) {
            fileToRemove.delete();
        }
    }

    /* INTERNAL */
    private static Uri pathForSessionInfoFile() {
        // Same URI scheme as getPathForCache, but for the session-info name; the reader and the
        // writer both keep only its last segment.
        File cachesDir = new File(Embrace.getContext().getFilesDir(), EmbCachesDirectory);
        cachesDir.mkdir();
        String authorityString = EmbFileProvider + ":" + getApplicationId();
        return FileProvider.getUriForFile(Embrace.getContext(), authorityString, new File(cachesDir, EmbSessionInfoFileName));
    }

    /**
     * Reads the "hostAppId" entry of the application's meta-data. Without it, or without the
     * package's info, the package name stands in.
     */
    private static String getApplicationId() {
        String applicationId;
        try {
            // GET_META_DATA is needed for applicationInfo.metaData to be filled in; without that
            // flag the bundle comes back null and the package name would always be used.
            ApplicationInfo applicationInfo = Embrace.getContext().getPackageManager().getApplicationInfo(Embrace.getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            Object hostApplicationId = bundle != null ? bundle.get(EmbHostApplicationId) : null;
            // toString lets a non-string meta-data value, such as a number, serve as the id.
            applicationId = hostApplicationId != null ? hostApplicationId.toString() : applicationInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            EmbLogger.logError("Unable to get application id", e);
            // Reached only when the package lookup fails; the package name from the application
            // context stands in.
            applicationId = Embrace.getContext().getApplicationContext().getApplicationInfo().packageName;
        }
        return applicationId;
    }

    /**
     * Returns true only when the file existed and was longer than the limit; the delete result is
     * ignored, so true comes back even if deletion failed. A null or missing file returns false,
     * and readers then try to open it.
     */
    private static boolean deleteFileIfExceedsSize(File file, long maxFileSizeInBytes) {
        boolean fileDeleted = false;
        if (file != null && file.exists() && file.length() > maxFileSizeInBytes) {
            file.delete();
            fileDeleted = true;
        }
        return fileDeleted;
    }
}
