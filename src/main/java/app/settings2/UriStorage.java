/*
 * Gives one storage location (a local directory, an SMB share, a saved HTTP(S) location or a
 * content URI) a single set of calls to open, delete, list, size and probe files. Each method
 * checks the scheme of the location string again and takes the matching branch. The SMB objects
 * and the web client are built lazily and cached in fields. So are the open read and write
 * handles, the downloaded temp file, the local File and the queried content info, and later calls
 * reuse them whatever path they are given until close2 or closeLocalStreams clears them. Opening
 * and deleting try up to three times, one second apart.
 */
package app.settings2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.settings.TvSettings;
import models.NetworkLocation;
import models.WebLocation;
import app.epg2.WolHttpClient;
import lombok.SneakyThrows;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.transport.TransportException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

public final class UriStorage {

    /**
     * Schemes that isWebUri accepts. The match is exact, so a scheme written in capitals is not
     * treated as web.
     */
    public static final List<String> webSchemes = Arrays.asList("http", "https");

    public final Context context;
    /**
     * Storage root as given: a plain path, a file, smb, http, https or content URI, or the fixed
     * id. A null location makes most calls return null, false, -1 or 1.
     */
    public final String location;

    /**
     * Saved host settings used by initSmbSession, which does nothing while this is null. The
     * constructor sets it for every smb location.
     */
    public NetworkLocation smbLocation;
    /**
     * Saved web location whose URL equals the location, found by the first initWebClient call that
     * matches and kept afterwards.
     */
    public WebLocation webLocation;

    /**
     * SMB chain, each link built once by initSmbSession and released in reverse order by close2.
     * smbSession holds the Connection, shareTree the authenticated Session and httpClient the
     * SMBClient.
     */
    public Connection smbSession;
    public Session shareTree;
    public DiskShare share;
    public SMBClient httpClient;
    /**
     * Web client, created by the first successful initWebClient; close2 only drops the reference.
     */
    public WebClient webClient;

    /**
     * SMB handles opened by openStream and openStreamForWrite and reused by later calls. delete
     * and close2 close them.
     */
    public com.hierynomus.smbj.share.File readHandle, writeHandle;
    /**
     * Cache-directory copy of the downloaded web file, deleted by close2.
     */
    public File tempFile;
    /**
     * Size and URI of the content file from the first content open; getLength reports this size.
     */
    public ContentInfo cachedContent;
    /**
     * Local file chosen by createLocalFile on the first local open. closeLocalStreams forgets it,
     * so the next open chooses again.
     */
    public File localFile;
    /**
     * Descriptors behind the local streams that share a position (fileInputStream true);
     * closeLocalStreams closes them.
     */
    public RandomAccessFile readFile, writeFile;

    /**
     * Only smb locations are resolved here; every other kind is resolved lazily by the methods
     * that use it.
     */
    public UriStorage(Context context, String location) {
        this.context = context;

        this.location = location;
        if (location != null) {
            if ("0982606d-4edb-4571-afca-7b211cd8908e".equals(location) || isLocalFile(location)) {
            } else if (isSmbUri(location)) {
                for (NetworkLocation smbLocation : (ArrayList<NetworkLocation>) new TvSettings(context).getNetworkLocations()) {
                    if (location.startsWith("smb://" + smbLocation.getHost())) {
                        this.smbLocation = smbLocation;

                        break;
                    }
                }

                // With no saved entry, this falls back to the URI's host with no credentials
                // passed, so initSmbSession still has a location to connect to.
                if (smbLocation == null) {
                    smbLocation = new NetworkLocation(Uri.parse(location).getHost(), true, null, null, null);
                }
            } else if (isWebUri(location)) {
            } else if (isContentUri(location)) {
            }
        }
    }

    public static String getSubPath(Uri uri) {
        String res = "";
        for (int i = 1; i < uri.getPathSegments().size(); i++) {
            res = String.format("%s%s%s", res, res != "" ? "/" : "", uri.getPathSegments().get(i));
        }

        return res;
    }

    public static boolean isSmbUri(String location) {
        return location != null && "smb".equals(Uri.parse(location).getScheme());
    }

    public static boolean isWebUri(String location) {
        for (String scheme : webSchemes) {
            if (location != null && scheme.equals(Uri.parse(location).getScheme())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A string with no scheme counts as local, so /storage/x and the fixed id both return true;
     * null returns false.
     */
    public static boolean isLocalFile(String location) {
        if (location == null) {
            return false;
        }
        Uri uri = Uri.parse(location);
        return "file".equals(uri.getScheme()) || uri.getScheme() == null;
    }

    /**
     * Content URIs are recognised only on Android 10 (API 29) and later; below that, such a
     * location matches no branch in any method.
     */
    public static boolean isContentUri(String location) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && location != null
                && "content".equals(Uri.parse(location).getScheme());
    }

    /**
     * Builds the SMB chain down to the share, creating each link only while its field is null, so
     * repeated calls reuse one connection. Returns false and touches nothing unless the location
     * is smb and smbLocation is set; connection and authentication errors reach the caller.
     */
    public final boolean initSmbSession(String location) throws IOException {
        NetworkLocation smbLocation = null;
        if (this.smbLocation != null) {
            smbLocation = this.smbLocation;
        }

        if (isSmbUri(location) && smbLocation != null) {
            Uri uri = Uri.parse(location);

            if (httpClient == null) {
                // Sets a ten-second timeout, an 8 MiB read buffer (8388608 = 8 × 1024 × 1024) and
                // a 512 KiB write buffer (524288 = 512 × 1024).
                SmbConfig.Builder builder = SmbConfig.builder();
                builder.withTimeout(10000L, TimeUnit.MILLISECONDS);
                builder.withReadBufferSize(8388608);
                builder.withWriteBufferSize(524288);
                builder.withMultiProtocolNegotiate(true);
                SmbConfig builtConfig = builder.build();
                httpClient = new SMBClient(builtConfig);
            }

            if (smbSession == null) {
                // Connects to the host of the saved location, not to the host in the location
                // argument.
                smbSession = httpClient.connect(smbLocation.getHost());
            }

            if (shareTree == null) {
                AuthenticationContext ac;
                // A username or a password alone is enough to use credentials, and a null password
                // becomes an empty one. With both empty, an anonymous context with an empty name
                // and no domain is used.
                if (!TextUtils.isEmpty(smbLocation.getUsername()) || !TextUtils.isEmpty(smbLocation.getPassword())) {
                    ac = new AuthenticationContext(smbLocation.getUsername(), (smbLocation.getPassword() != null ? smbLocation.getPassword() : "").toCharArray(), smbLocation.getDomain());
                } else {
                    ac = new AuthenticationContext("", new char[0], null);
                }

                shareTree = smbSession.authenticate(ac);
            }

            if (uri.getPathSegments().size() > 0 && share == null) {
                share = (DiskShare) shareTree.connectShare(uri.getPathSegments().get(0));
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only for an http(s) location once a saved web location has been found. The
     * search compares whole URLs exactly and runs only while webLocation is null, so it must first
     * run with the bare saved URL.
     */
    public final boolean initWebClient(String location) {
        if (webLocation == null) {
            for (WebLocation webLocation : (List<WebLocation>) new TvSettings(context).getWebLocations()) {
                if (location.equals(webLocation.getUrl())) {
                    this.webLocation = webLocation;

                    break;
                }
            }
        }

        if (isWebUri(location) && webLocation != null) {
            if (webClient == null) {
                // Built once with the saved URL and credentials, and kept for every later URL.
                webClient = new WebClient();
                webClient.initialize(context, true, webLocation.getUrl(), 0, webLocation.isAuthenticated(), false, false,
                        webLocation.getUsername(), webLocation.getPassword(), null, null, null, true);
            }

            return true;
        } else {
            return false;
        }
    }

    public static final class WebClient extends WolHttpClient {
    }

    /**
     * Chooses and creates the file for path inside the location directory and returns it. An
     * existing readable file comes back as is, because createNewFile leaves an existing file
     * untouched.
     */
    public final File createLocalFile(String path) throws IOException {
        // if the file already exists and is readable, it is overwritten,
        // otherwise (n) is appended to the file name
        Uri uri = Uri.parse(location);
        // A file URI becomes its path, and any other string is taken as the directory path itself.
        // The result of mkdirs is ignored.
        File cacheLocation = new File("file".equals(uri.getScheme()) ? uri.getPath() : location);
        cacheLocation.mkdirs();
        File outputFile = new File(cacheLocation, path);
        int i = 0;
        // The first pass appends a spaced counter after the whole name while the candidate exists
        // but can't be read. For example, if rec.ts is unreadable and rec.ts (1) is absent, it
        // stops at rec.ts (1).
        while (outputFile.exists() && !outputFile.canRead()) {
            outputFile = new File(cacheLocation, path + " (" + ++i + ")");
        }
        // If that pass ended on a name that doesn't exist, it starts again from path with the
        // counter placed before the extension. An unreadable rec.ts gives rec(1).ts, or rec(2).ts
        // if rec(1).ts is unreadable too. A path that doesn't exist passes both loops unchanged.
        if (!outputFile.exists()) {
            outputFile = new File(cacheLocation, path);
            i = 0;

            while (outputFile.exists() && !outputFile.canRead()) {
                outputFile = new File(cacheLocation, (path.lastIndexOf(".") != -1 ? path.substring(0, path.lastIndexOf(".")) : path) + ("(" + ++i + ")") + (path.lastIndexOf(".") != -1 ? path.substring(path.lastIndexOf(".")) : ""));
            }
        }
        // Returns false and leaves the file alone when it already exists.
        outputFile.createNewFile();
        return outputFile;
    }

    /**
     * Opens path inside the location's folder on its share with the given access, sharing and
     * 1-based disposition, and returns null when the location isn't a usable smb location. Every
     * exception, including those from initSmbSession and from a disposition outside 1 to 6,
     * reaches the caller as an IOException.
     */
    public final com.hierynomus.smbj.share.File openSmbFile(String path, List<AccessMask> access,
                               Set<SMB2ShareAccess> shareAccess, int createDisposition) throws IOException {
        String location = this.location;

        try {
            if (initSmbSession(location)) {
                Uri uri = Uri.parse(location);
                String subPath = getSubPath(uri);

                // the path is always opened as a regular file, never as a directory
                EnumSet<SMB2CreateOptions> createOptions = EnumSet.copyOf(new HashSet<SMB2CreateOptions>(Arrays.asList(SMB2CreateOptions.FILE_RANDOM_ACCESS)));
                createOptions.add(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);
                createOptions.remove(SMB2CreateOptions.FILE_DIRECTORY_FILE);
                EnumSet<FileAttributes> attributes = EnumSet.copyOf(new HashSet<FileAttributes>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL)));
                attributes.remove(FileAttributes.FILE_ATTRIBUTE_DIRECTORY);

                com.hierynomus.smbj.share.File smbFile = share.openFile(String.format("%s%s%s", subPath, !TextUtils.isEmpty(subPath) ? "/" : "", path),
                        new HashSet<AccessMask>(access), attributes,
                        shareAccess, SMB2CreateDisposition.values()[createDisposition - 1], createOptions);
                return smbFile;
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Downloads url into the app cache through the web client and returns that file, or returns
     * null when initWebClient rejects url. A failed download throws IOException, and the file
     * stays in place.
     */
    public final File downloadWebFile(String url) throws IOException {
        if (initWebClient(url)) {
            File outputFile = new File(context.getCacheDir(), DeviceUtils.md5Hex(url));
            OutputStream out = null;
            try {
                out = new FileOutputStream(outputFile);

                if (!webClient.download(url, out, null)) {
                    throw new IOException("Unable to get file");
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            return outputFile;
        } else {
            return null;
        }
    }

    /**
     * Looks up the size of location/path through the content resolver. A null cursor or no row
     * gives size -1, which openStream takes to mean the file does not exist.
     */
    public final ContentInfo queryContentInfo(String path) {
        ContentResolver resolver = context.getContentResolver();

        // appendPath encodes path as one segment, so a slash inside path is escaped instead of
        // creating subfolders.
        Uri uri = Uri.parse(location).buildUpon().appendPath(path).build();

        Cursor c = null;
        try {
            c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            // Only the first row is read, and the size column is read as an int.
            if (c != null && c.moveToNext()) {
                c.getString(0);
                int size = c.getInt(1);

                return new ContentInfo(size, uri);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return new ContentInfo(-1, uri);
    }

    /**
     * Result of queryContentInfo: the child URI and its size, or -1 when the file was not found.
     */
    public static final class ContentInfo {
        public final Uri uri;
        public final int size;

        public ContentInfo(int size, Uri uri) {
            this.uri = uri;
            this.size = size;
        }
    }

    /**
     * Read stream that creates a missing smb file (disposition 4, FILE_OPEN_IF). For local files
     * it opens a new FileInputStream with its own position.
     */
    public final synchronized InputStream openInputStream2(String path) {
        return openStream(path, Arrays.asList(AccessMask.GENERIC_READ, AccessMask.FILE_READ_EA), SMB2ShareAccess.ALL, 4, false);
    }

    /**
     * Returns a read stream for path under the location. It returns null for a null location, or
     * for an unrecognised scheme after three one-second waits. The first call of each kind caches
     * its handle or file, so later calls ignore a different path until close2 or
     * closeLocalStreams. It is synchronized because each branch checks a field and then sets it.
     */
    @SneakyThrows
    public final synchronized InputStream openStream(String path, List<AccessMask> access,
                                                Set<SMB2ShareAccess> shareAccess, int createDisposition, boolean fileInputStream) {
        // An IOException on the first two attempts leads to a wait and a retry. On the third it is
        // rethrown although the method declares none, which @SneakyThrows allows.
        for (int i = 0; i < 3; i++) {
            try {
                String location = this.location;

                if (location == null) {
                    return null;
                } else if (isSmbUri(location)) {
                    if (readHandle == null) {
                        readHandle = openSmbFile(path, access, shareAccess, createDisposition);
                    }

                    // Each call wraps the shared handle in a new stream that starts at offset 0;
                    // the handle stays owned by this object.
                    return new SmbInputStream(readHandle);
                } else if (isWebUri(this.location)) {
                    if (tempFile == null) {
                        // initWebClient runs first with the bare location, because its exact-URL
                        // search would not match the URL with path appended; downloadWebFile then
                        // reuses the web location it found.
                        initWebClient(this.location);
                        tempFile = downloadWebFile(Uri.parse(this.location).buildUpon().appendPath(path).build().toString());
                    }

                    return new FileInputStream(tempFile);
                } else if (isLocalFile(this.location)) {
                    if (localFile == null) {
                        localFile = createLocalFile(path);
                    }

                    // With fileInputStream set, every stream reads through one RandomAccessFile
                    // descriptor and so shares its file position. Otherwise each stream opens the
                    // file again at offset 0.
                    if (fileInputStream) {
                        if (readFile == null) {
                            readFile = new RandomAccessFile(localFile, "r");
                        }

                        return new FileInputStream(readFile.getFD());
                    } else {
                        return new FileInputStream(localFile);
                    }
                } else if (isContentUri(this.location)) {
                    if (cachedContent == null) {
                        cachedContent = queryContentInfo(path);
                        // A missing file is created (read empty), as createLocalFile and the smb disposition do
                        if (cachedContent.size < 0) {
                            context.getContentResolver().openOutputStream(cachedContent.uri, "wa").close();
                        }
                    }

                    // Each call opens a new provider stream on the cached URI.
                    return context.getContentResolver().openInputStream(cachedContent.uri);
                }
            } catch (IOException e) {
                // Only IOException is retried; any other exception leaves at once.
                if (i >= 2) {
                    throw e;
                }
            }

            // Reached after a failed attempt or when no branch matched. An interrupt only ends the
            // wait early.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        // Reached only when no branch matched in any of the three rounds.
        return null;
    }

    /**
     * Read stream that requires the smb file to exist (disposition 2, FILE_OPEN). For local files,
     * its streams share one descriptor's position.
     */
    public final synchronized InputStream openSharedInputStream(String path) {
        return openStream(path, Arrays.asList(AccessMask.GENERIC_READ), SMB2ShareAccess.ALL, 2, true);
    }

    /**
     * Write stream that creates or truncates the smb file (disposition 6, FILE_OVERWRITE_IF) while
     * still letting others read it. A local file is truncated by a plain FileOutputStream.
     */
    public final OutputStream openOutputStream(String path) {
        return openStreamForWrite(path, Arrays.asList(AccessMask.GENERIC_WRITE, AccessMask.FILE_WRITE_EA),
                new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_READ)), 6, false);
    }

    /**
     * Same three-attempt pattern as openStream. For schemes other than smb, file and content it waits out
     * all three rounds and returns null.
     */
    @SneakyThrows
    public final OutputStream openStreamForWrite(String path, List<AccessMask> access,
                                            HashSet<SMB2ShareAccess> shareAccess, int createDisposition, boolean fileInputStream) {
        for (int i = 0; i < 3 && location != null; i++) {
            try {
                if (isSmbUri(location)) {
                    // Reused across calls, so a second writer gets an output stream on the same
                    // handle.
                    if (writeHandle == null) {
                        writeHandle = openSmbFile(path, access, shareAccess, createDisposition);
                    }

                    return writeHandle.getOutputStream();
                } else if (isLocalFile(location)) {
                    if (localFile == null) {
                        localFile = createLocalFile(path);
                    }

                    if (fileInputStream) {
                        if (writeFile == null) {
                            // Mode rwd writes content synchronously and doesn't truncate, and its
                            // position starts at 0, so the first write overwrites the existing
                            // file from its start.
                            writeFile = new RandomAccessFile(localFile, "rwd");
                        }

                        return new FileOutputStream(writeFile.getFD());
                    } else {
                        return new FileOutputStream(localFile);
                    }
                } else if (isContentUri(location)) {
                    // The URI the read side builds; "rw" keeps the file for random access (as "rwd" above), "wt" truncates it ("w" does not)
                    return context.getContentResolver().openOutputStream(Uri.parse(location).buildUpon().appendPath(path).build(), fileInputStream ? "rw" : "wt");
                }
            } catch (IOException e) {
                if (i >= 2) {
                    throw e;
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        return null;
    }

    /**
     * Checks space only for local locations. If the chosen file exists and its volume has fewer
     * usable bytes than needed, it throws, so 200 MB usable with 500 MB needed fails. Otherwise it
     * returns the usable bytes, or -1 for other locations. Before any file is chosen, needed isn't
     * checked.
     */
    @SneakyThrows
    public final long getFreeSpace(long needed) throws IOException {
        if (isLocalFile(location)) {
            if (localFile != null) {
                if (localFile.exists()) {
                    if (localFile.getUsableSpace() < needed) {
                        throw new IOException("Out of disk space");
                    }
                }
            }

            // Without a chosen file, the location directory is measured; File.getUsableSpace
            // returns 0 for a path that does not exist.
            return localFile != null ? localFile.getUsableSpace() : new File("file".equals(Uri.parse(location).getScheme()) ?
                    Uri.parse(location).getPath() : location).getUsableSpace();
        } else {
            return -1;
        }
    }

    /**
     * Returns the size of the open file, or -1 when nothing is open for this kind of location.
     */
    public final long getLength() {
        String location = this.location;

        if (isSmbUri(location)) {
            DiskEntry file;

            // The write handle is asked first, and the read handle only when no write handle is
            // open.
            if ((file = writeHandle) == null) {
                file = readHandle;
            }

            if (file != null) {
                // query the size information of the open file from the server
                return file.getFileInformation(FileStandardInformation.class).getEndOfFile();
            }
        } else if (isLocalFile(location)) {
            if (localFile != null) {
                return localFile.length();
            }
        } else if (isContentUri(location)) {
            // This is the size from the first query, which isn't refreshed after writes and is -1
            // if the file was missing then.
            if (cachedContent != null) {
                return cachedContent.size;
            }
        }

        return -1;
    }

    /**
     * Disconnects the share: the same teardown as close2.
     */
    public final void disconnect() {
        close2();
    }

    /**
     * Releases inner objects before the ones they were opened from: local streams, file handles
     * and the download, then share, tree, session and client. An exception from a handle, the
     * share, the tree or the session is only logged, that field is cleared and the teardown goes
     * on; any other exception stops the rest and is only logged, so the fields after it stay set.
     */
    public final synchronized void close2() {
        try {
            DiskEntry smbFile;

            // Local descriptors are closed first; closeLocalStreams swallows their close errors.
            closeLocalStreams();

            if ((smbFile = readHandle) != null) {
                readHandle = null;
                try {
                    smbFile.close();
                } catch (Exception error) {
                    Log.e("kh.s", "Error while closing storage", error);
                }
            }

            if ((smbFile = writeHandle) != null) {
                writeHandle = null;
                try {
                    smbFile.close();
                } catch (Exception error) {
                    Log.e("kh.s", "Error while closing storage", error);
                }
            }

            if (tempFile != null) {
                // Deleting the downloaded copy makes the next web open download again; the result
                // of delete is ignored.
                tempFile.delete();
                tempFile = null;
            }

            if (cachedContent != null) {
                cachedContent = null;
            }

            if (share != null) {
                try {
                    share.close();
                } catch (Exception error) {
                    Log.e("kh.s", "Error while closing storage", error);
                }
                share = null;
            }

            if (shareTree != null) {
                try {
                    shareTree.logoff();
                } catch (Exception error) {
                    Log.e("kh.s", "Error while closing storage", error);
                }
                shareTree = null;
            }

            if (smbSession != null) {
                try {
                    smbSession.close(true);
                } catch (Exception error) {
                    Log.e("kh.s", "Error while closing storage", error);
                }
                smbSession = null;
            }

            if (httpClient != null) {
                httpClient.close();
                httpClient = null;
            }

            if (webClient != null) {
                webClient = null;
            }
        } catch (Exception error) {
            Log.e("kh.s", "Error while closing storage", error);
        }
    }

    /**
     * Closes and clears both local RandomAccessFiles, ignoring close errors. It also forgets
     * localFile, so the next local open runs createLocalFile again.
     */
    public final void closeLocalStreams() {
        if (readFile != null) {
            try {
                readFile.close();
            } catch (IOException e) {
            } finally {
                readFile = null;
            }
        }

        if (writeFile != null) {
            try {
                writeFile.close();
            } catch (IOException e) {
            } finally {
                writeFile = null;
            }
        }

        if (localFile != null) {
            localFile = null;
        }
    }

    /**
     * Deletes path under the location, retrying IOExceptions as openStream does. For smb it
     * returns true when the file is removed, missing or already being deleted. A missing local
     * file gives true, and an existing one gives File.delete's result. It returns false after
     * three rounds in which no branch returned.
     */
    public final boolean delete(String path) throws IOException {
        for (int i = 0; i < 3 && location != null; i++) {
            try {
                if (isSmbUri(location)) {
                    try {
                        // Both handles are closed first, so this object's own open handles don't
                        // block the delete. A failure while closing them goes to the same catches
                        // as an open failure.
                        if (readHandle != null) {
                            readHandle.close();
                            readHandle = null;
                        }

                        if (writeHandle != null) {
                            writeHandle.close();
                            writeHandle = null;
                        }

                        com.hierynomus.smbj.share.File smbFile;

                        // Opening with DELETE access and delete-on-close removes the file when the
                        // handle closes. Disposition 2 (FILE_OPEN) makes a missing file fail
                        // instead of being created, and the sharing flags allow other opens
                        // alongside this one.
                        if ((smbFile = openSmbFile(path, Arrays.asList(AccessMask.DELETE), new HashSet<>(Arrays.asList(SMB2ShareAccess.FILE_SHARE_READ,
                                SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE)), 2)) != null) {
                            smbFile.deleteOnClose();
                            smbFile.close();

                            return true;
                        }
                    } catch (SMBApiException e) {
                        // Delete-pending and not-found both mean the file is or will be gone, so
                        // both count as success. Any other status becomes an IOException, which
                        // the outer loop retries.
                        if (e.getStatus() == NtStatus.STATUS_DELETE_PENDING) {
                            Log.w("kh.s", "Cannot delete file since it's already being deleted (1)");
                        } else if (e.getStatus() == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND) {
                            Log.w("kh.s", "Cannot delete file since it does not exist (1)");
                        } else {
                            throw new IOException(e);
                        }

                        return true;
                    } catch (IOException e) {
                        // openSmbFile wraps every exception in an IOException, so the same two
                        // statuses are also checked one level down in the cause.
                        if (e.getCause() instanceof SMBApiException) {
                            if (((SMBApiException) e.getCause()).getStatus() == NtStatus.STATUS_DELETE_PENDING) {
                                Log.w("kh.s", "Cannot delete file since it's already being deleted (2)");
                            } else if (((SMBApiException) e.getCause()).getStatus() == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND) {
                                Log.w("kh.s", "Cannot delete file since it does not exist (2)");
                            } else {
                                throw e;
                            }

                            return true;
                        } else {
                            throw e;
                        }
                    } catch (Exception e) {
                        // Any exception other than SMBApiException or IOException is logged and
                        // treated as a completed delete.
                        Log.w("kh.s", "Unhandled exception when deleting file - most likely file is already deleted");

                        return true;
                    }
                } else if (isLocalFile(location)) {
                    // Local descriptors are closed first, so this object no longer holds the file
                    // open.
                    closeLocalStreams();

                    String directory = location;
                    Uri uri = Uri.parse(directory);
                    if ("file".equals(uri.getScheme())) {
                        directory = uri.getPath();
                    }

                    File f = new File(directory, path);
                    if (f.exists()) {
                        return f.delete();
                    }

                    return true;
                } else if (isContentUri(location)) {
                    // The provider counts a missing file as deleted, as the local branch does
                    return context.getContentResolver().delete(Uri.parse(location).buildUpon().appendPath(path).build(), null, null) > 0;
                }
            } catch (IOException e) {
                // IOExceptions from the first two rounds are retried after the pause; the one from
                // the third round is rethrown.
                if (i < 2) {
                } else {
                    throw e;
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        return false;
    }

    /**
     * Lists the location as a map from 0 (shares), 1 (directories) and 2 (files) to lists of
     * names. smb fills all three keys, local only 1 and 2, and other or null locations give null.
     * SMB failures arrive as IOException.
     */
    @SuppressWarnings("unchecked")
    public final HashMap listDirectory() throws IOException {
        String location = this.location;

        if (location != null) {
            if (isSmbUri(location)) {
                ArrayList<String> shares = new ArrayList<>();
                ArrayList<String> directories = new ArrayList<>();
                ArrayList<String> files = new ArrayList<>();

                try {
                    if (initSmbSession(location)) {
                        Uri uri = Uri.parse(location);

                        if (uri.getPathSegments().size() == 0) {
                            // At the server root, shares are listed over the session with the
                            // SRVSVC RPC, and the directory and file lists stay empty.
                            ServerService netShareEnum = new ServerService(SMBTransportFactories.SRVSVC.getTransport(shareTree));
                            for (NetShareInfo0 s : netShareEnum.getShares0()) {
                                // Any name containing $ is skipped, which drops hidden shares such
                                // as IPC$ and C$.
                                if (!s.getNetName().contains("$")) {
                                    shares.add(s.getNetName());
                                }
                            }
                        } else {
                            DiskShare share = (DiskShare) shareTree.connectShare(uri.getPathSegments().get(0));

                            // connectShare hands back the cached share field, so it is left open
                            // here and close2 closes it.
                            {
                                // Lists the folder under the share that getSubPath names; an empty
                                // sub-path lists the share root.
                                for (FileIdBothDirectoryInformation f : share.list(getSubPath(uri))) {
                                    String fileName = f.getFileName();

                                    if (".".equals(fileName) || "..".equals(fileName)) {
                                        continue;
                                    }

                                    // 0x10 is the directory attribute
                                    if ((f.getFileAttributes() & 0x10L) == 0x10L) {
                                        directories.add(fileName);
                                    } else {
                                        files.add(fileName);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }

                // If initSmbSession returned false, all three lists are empty rather than null.
                HashMap res = new HashMap();
                res.put(0, shares);
                res.put(1, directories);
                res.put(2, files);
                return res;
            } else if (isLocalFile(location)) {
                ArrayList<String> directories = new ArrayList<>();
                ArrayList<String> files = new ArrayList<>();

                File fileDirectory = new File("file".equals(Uri.parse(location).getScheme()) ? Uri.parse(location).getPath() : location);
                // A missing or unlistable directory gives two empty lists. Hidden directories are
                // left out but hidden files are not, and entries that are neither file nor
                // directory are skipped.
                if (fileDirectory.exists() && fileDirectory.listFiles() != null) {
                    for (File file : fileDirectory.listFiles()) {
                        if (file.isDirectory() && !file.isHidden()) {
                            directories.add(file.getName());
                        }
                    }

                    for (File file : fileDirectory.listFiles()) {
                        if (file.isFile()) {
                            files.add(file.getName());
                        }
                    }
                }

                HashMap res = new HashMap();
                res.put(1, directories);
                res.put(2, files);
                return res;
            }
        }

        // Reached for a null location and for web and content locations.
        return null;
    }

    /**
     * Read-only stream over an SMB handle that keeps its own offset and reads at it, so several
     * streams on one handle read independently. close only rewinds; UriStorage owns the handle and
     * closes it in close2 or delete.
     */
    public static final class SmbInputStream extends InputStream {
        public final com.hierynomus.smbj.share.File file;
        public long position;

        public SmbInputStream(com.hierynomus.smbj.share.File file) {
            this.file = file;

            this.position = 0;
        }

        @Override
        public final int read() throws IOException {
            byte[] b = new byte[1];
            int n = this.read(b, 0, 1);
            // Masking keeps the byte in 0 to 255, so a 0xFF byte returns 255 and not the
            // end-of-stream -1. A result of 0 or -1 bytes also returns -1.
            return n > 0 ? b[0] & 0xff : -1;
        }

        @Override
        public final int read(byte[] bytes, int i, int i1) throws IOException {
            try {
                // i is the buffer offset and i1 the byte count. The position moves only by bytes
                // actually read, so a result that isn't positive leaves it unchanged.
                int bytesRead = file.read(bytes, position, i, i1);
                if (bytesRead > 0) {
                    position += bytesRead;
                }

                return bytesRead;
            } catch (SMBRuntimeException e) {
                throw new IOException(e);
            }
        }

        @Override
        public final long skip(long n) {
            // Moves the offset without checking the file size and always reports all n bytes as
            // skipped; a negative n moves it back.
            position += n;
            return n;
        }

        @Override
        public final synchronized void reset() {
            // Rewinds to offset 0 whether or not mark was called.
            position = 0;
        }

        @Override
        public final void close() {
            // Only rewinds; the shared handle stays open for other streams.
            position = 0;
        }
    }

    /**
     * Returns 0 when available, 1 when not, and 2 when a TransportException is thrown directly or found in
     * the cause chain. The fixed id always counts as available.
     */
    public final int getAvailability() {
        String location = this.location;

        if (location != null) {
            // Checked first because, having no scheme, the fixed id would otherwise reach the
            // local branch.
            if ("0982606d-4edb-4571-afca-7b211cd8908e".equals(location)) {
                return 0;
            } else if (isSmbUri(location)) {
                try {
                    if (initSmbSession(location)) {
                        Uri uri = Uri.parse(location);

                        // Below the share, the folder that the sub-path names must exist. A bare
                        // server or share counts as available once the session is up.
                        if (uri.getPathSegments().size() > 1) {
                            return share.folderExists(getSubPath(uri)) ? 0 : 1;
                        } else {
                            return 0;
                        }
                    }
                } catch (TransportException e) {
                    return 2;
                } catch (Exception e) {
                    Log.e("kh.s", "Error while checking network storage availability", e);
                    Throwable cause = e;
                    // Walks down the cause chain until it runs out or a TransportException is found.
                    do {
                        if ((cause = cause.getCause()) == null) {
                            break;
                        }
                        if (cause instanceof TransportException) {
                            return 2;
                        }
                    } while (true);
                }

                // Also reached when initSmbSession returns false, or when the cause chain holds no
                // TransportException.
                return 1;
            } else if (isWebUri(location)) {
                if (initWebClient(location)) {
                    try {
                        // Sends a HEAD request to the saved URL. A 2xx response counts as
                        // available, and other statuses and I/O errors as unavailable.
                        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                        builder.method("HEAD", null);
                        builder.url(webLocation.getUrl());
                        okhttp3.Request request = builder.build();
                        return webClient.client.newCall(request).execute().isSuccessful() ? 0 : 1;
                    } catch (IOException e) {
                        Log.e("kh.s", "Error while checking web location availability", e);
                    }

                    return 1;
                } else {
                    return 1;
                }
            } else if (isLocalFile(location)) {
                // The storage holding the path must be reported as mounted; any other state gives
                // 1.
                return "0982606d-4edb-4571-afca-7b211cd8908e".equals(location) || !Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState(new File("file".equals(Uri.parse(location).getScheme()) ?
                                Uri.parse(location).getPath() : location))) ? 1 : 0;
            } else if (isContentUri(location)) {
                // A SAF location is available when its documents provider answers for the folder
                try (Cursor c = context.getContentResolver().query(Uri.parse(location), null, null, null, null)) {
                    // The cursor is closed by try-with-resources, and a null cursor means the
                    // location is unavailable.
                    return c != null ? 0 : 1;
                }
            }
        }

        // Fallback for a null location, an unrecognised scheme and content URIs below Android 10.
        return 1;
    }
}
