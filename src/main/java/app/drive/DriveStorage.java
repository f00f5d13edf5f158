/*
 * Stores files in the Drive app data folder, tags each with a label property, and optionally
 * gzip-compresses and encrypts it with an EncryptionKeyInfo. The constructor builds a Drive client
 * for the last signed-in account. Its request initializer adds OAuth credentials, turns known
 * error reasons into IOExceptions and retries 403 and 5xx responses with exponential back-off.
 * Uploads read the file, record its original md5 and size, compress, encrypt, stage the result in
 * a temp file and send it. Downloads reverse those steps using the compressed and encrypted
 * properties stored with the file. Listing queries always filter on the label, and lock files are
 * empty uploads whose guid, expiry and description live in properties.
 */
package app.drive;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.Sleeper;
import com.google.api.client.util.StringUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import fi.albedor.simplejournal.R;

import app.crypto2.FileUtils;
import app.keystore.EncryptedPayload;
import app.keystore.EncryptionKeyInfo;
import app.log.FirebaseHelper;
import app.signin.GoogleSignInHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Handle storage of files in Google Drive appDataFolder.
 */

public class DriveStorage {
    private final Context context;

    private final Drive drive;
    /**
     * Set only through setKeyInfo; while null, uploads go out unencrypted and downloading a file
     * marked encrypted throws MissingLocalKeyError.
     */
    private EncryptionKeyInfo keyInfo;
    /**
     * Written into each upload's label property and required by every listing query, so files
     * stored under another label are not returned by this instance.
     */
    private String label;

    /**
     * Metadata fields requested by fetchFileMetadata and findFileByName; modifiedTime is what
     * getModifiedDate reads and properties is what the property getters read.
     */
    private static String fileFields = "id,name,properties,modifiedTime,createdTime";
    private boolean compressionEnabled;
    private final GoogleSignInHelper signInStore;
    private SyncLogger logger;

    /**
     * Fails with an exception when no Google account is signed in, because the Drive client is
     * built eagerly here.
     */
    public DriveStorage(Context context, String label) throws Exception {
        this.context = context;
        signInStore = new GoogleSignInHelper(context);
        // signInStore must already be assigned, since createDriveService reads the last signed-in
        // account from it.
        drive = createDriveService();
        this.label = label;
        compressionEnabled = true;
    }

    /**
     * Context.getDir returns, creating it if needed, a private app directory used to stage upload
     * bytes.
     */
    private File getTempDir() {
        return context.getDir("upload_temp", Context.MODE_PRIVATE);
    }

    /**
     * Debug output goes nowhere until setLogger supplies a SyncLogger; the back-off sleeper and
     * the error handlers below rely on this null check.
     */
    private void logMessage(String msg) {
        if (logger != null) logger.debug(msg);
    }

    /**
     * Sizes the buffer from the file length and uses readFully, which throws EOFException if the
     * file yields fewer bytes than that length.
     */
    private byte[] readFileBytes(File f) throws IOException {
        byte[] bytes = new byte[(int) f.length()];
        BufferedInputStream MyInput = new BufferedInputStream(new FileInputStream(f));
        DataInputStream testread = new DataInputStream(MyInput);
        try {
            testread.readFully(bytes);
        } finally {
            testread.close();
        }
        return bytes;
    }

    /**
     * Builds the initializer applied to every Drive request. It attaches the credential, then
     * replaces the request's unsuccessful-response handler with one that fails fast on known Drive
     * error reasons, then defers to the previous handler, then falls back to exponential back-off.
     */
    private HttpRequestInitializer createRequestInitializer(final GoogleAccountCredential credential) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) {
                int INITIAL_BACKOFF_MILLIS = 500;
                int MAX_BACKOFF_MILLIS = 32000;
                ExponentialBackOff backoff = new ExponentialBackOff.Builder()
                        .setInitialIntervalMillis(INITIAL_BACKOFF_MILLIS).setMaxIntervalMillis(MAX_BACKOFF_MILLIS)
                        .build();

                // Runs before the existing handler is captured below, so the captured handler is
                // whatever the request holds after credential initialization and stays in the
                // chain.
                credential.initialize(httpRequest);
                credential.setBackOff(backoff);

                // Create a response handler that handles common error codes for our Drive API requests.
                final HttpUnsuccessfulResponseHandler responseHandler =
                        httpRequest.getUnsuccessfulResponseHandler();

                // Retries only when isRequired accepts the status. Sleep intervals start at 500 ms
                // and grow toward a 32000 ms cap, and the sleeper logs each pause before sleeping.
                HttpUnsuccessfulResponseHandler backOffHandler = new HttpBackOffUnsuccessfulResponseHandler(
                        new ExponentialBackOff.Builder()
                                .setInitialIntervalMillis(INITIAL_BACKOFF_MILLIS)
                                .setMaxIntervalMillis(MAX_BACKOFF_MILLIS)
                                .build())
                        .setSleeper(new Sleeper() {
                            @Override
                            public void sleep(long sleepMillis) throws InterruptedException {
                                new StringBuilder().append("Sleeping ").append(sleepMillis);
                                logMessage("Exponential back-off, sleeping " + sleepMillis + "ms");
                                Thread.sleep(sleepMillis);
                            }
                        })
                        .setBackOffRequired(new HttpBackOffUnsuccessfulResponseHandler.BackOffRequired() {
                            @Override
                            public boolean isRequired(HttpResponse response) {
                                logMessage("Request failed with status "+response.getStatusCode()+" "+response.getStatusMessage());
                                int se = response.getStatusCode();
                                // A 403 reaches this check only when its reason was not one of
                                // DriveErrorReasons, because those throw in handleResponse first.
                                // For example, storageQuotaExceeded fails at once, while a
                                // rate-limit 403 is retried.
                                if (se == 403) {
                                    logMessage("likely hit rate limit, retry");
                                    return true;
                                }
                                if (se >= 500 && se < 600) {
                                    logMessage("statuscode 5xx, retry");
                                    return true;
                                }
                                // 308 is the resumable-upload status and is reported as not
                                // needing back-off; any other unlisted code also fails without
                                // retry.
                                if (se == 308) {
                                    logMessage("resumable upload, should resume");
                                    return false;
                                }
                                logMessage("unknown status code "+se);
                                return false;
                            }
                        });
                // The previous handler was read into responseHandler before this replacement,
                // otherwise the wrapper would end up delegating to itself.
                httpRequest.setUnsuccessfulResponseHandler(new HttpUnsuccessfulResponseHandler() {
                    @Override
                    public boolean handleResponse(HttpRequest httpRequest, HttpResponse httpResponse, boolean supportsRetry) throws IOException {
                        List<GoogleJsonError.ErrorInfo> errors;
                        String reason = null;
                        // Any parse failure, including an error body whose errors list is empty so
                        // get(0) throws, leaves reason null and the response falls through to the
                        // retry handlers.
                        try {
                            GoogleJsonError error = GoogleJsonError.parse(GsonFactory.getDefaultInstance(), httpResponse);
                            logMessage("ERROR! " + error);
                            errors = error.getErrors();
                            reason = errors.get(0).getReason();
                        } catch (Exception e2) {
                            logMessage("error parsing error :3 " + e2.getMessage());
                        }
                        // Known reasons are reported to FirebaseHelper and thrown as IOException
                        // with a readable message, so execute() fails immediately instead of being
                        // retried.
                        if (reason != null) {
                            if (DriveErrorReasons.storageQuotaReason.equals(reason)) {
                                FirebaseHelper.recordException(new Exception("Drive failure: "+reason));
                                throw new IOException("Storage quota exceeded");
                            }
                            if (DriveErrorReasons.dailyLimitReason.equals(reason)) {
                                FirebaseHelper.recordException(new Exception("DRIVE FAILURE: "+reason));
                                throw new IOException("Daily request limit exceeded");
                            }
                            if (DriveErrorReasons.domainPolicyReason.equals(reason)) {
                                FirebaseHelper.recordException(new Exception("Drive failure: "+reason));
                                throw new IOException("Domain administrator has disabled Drive apps");
                            }
                            if (DriveErrorReasons.childrenLimitReason.equals(reason)) {
                                FirebaseHelper.recordException(new Exception("Drive failure: "+reason));
                                throw new IOException("Too many files");
                            }
                        }
                        // The earlier handler gets the first chance; the back-off handler is then
                        // given true for supportsRetry regardless of the caller's value.
                        if (responseHandler.handleResponse(httpRequest, httpResponse, supportsRetry)) {
                            return true;
                        }
                        if (backOffHandler.handleResponse(httpRequest, httpResponse, true)) {
                            return true;
                        }
                        return false;
                    }
                });
            }
        };
    }

    /**
     * Records the size and md5 of the bytes actually sent, after compression and encryption, next
     * to the original_* values of the source file; an md5 failure becomes an unchecked Error.
     */
    private void putReferenceChecksum(Map prop, File f) {
        prop.put("reference_size",f.length());
        try {
            prop.put("reference_md5",FileUtils.md5(f));
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    private File createTempUploadFile() throws IOException {
        // createTempFile still appends a unique part after the timestamp prefix, so two uploads in
        // the same second get distinct files.
        File tempFile = File.createTempFile("temp_upload_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()),null,getTempDir());
        // deleteOnExit is a backstop for the explicit delete calls made by the callers.
        tempFile.deleteOnExit();
        return tempFile;
    }

    private File writeTempFile(byte[] bytes) throws IOException {
        File tmp = createTempUploadFile();
        FileOutputStream fos = new FileOutputStream(tmp);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        // Closing in finally releases the file handle even when the write fails; in that case the
        // partly written file is left for deleteOnExit.
        try {
            bos.write(bytes);
            bos.flush();
        } finally {
            bos.close();
            fos.close();
        }
        return tmp;
    }

    /**
     * Drive returns property values as strings, so numeric ones are parsed here; a missing key
     * yields 0, and non-numeric text throws NumberFormatException.
     */
    private long getLongProperty(com.google.api.services.drive.model.File file, String key) {
        String sValue = (String) file.getProperties().get(key);
        if (sValue == null) return 0;
        return Long.parseLong(sValue);
    }

    /**
     * Get original md5. If not set, returns null.
     */
    public String getOriginalMd5(com.google.api.services.drive.model.File file) {
        String md5 = (String) file.getProperties().get("original_md5");
        return md5;
    }

    /**
     * Size in bytes of the source file before compression and encryption, or 0 if the property is
     * absent.
     */
    public long getOriginalSize(com.google.api.services.drive.model.File file) {
        return getLongProperty(file,"original_size");
    }

     /**
      * MD5 of the transformed bytes that were uploaded, as stored by putReferenceChecksum, or null
      * when absent.
      */
     public String getReferenceMd5(com.google.api.services.drive.model.File file) {
        String md5 = (String) file.getProperties().get("reference_md5");
        return md5;
    }

    public long getReferenceSize(com.google.api.services.drive.model.File file) {
        String sValue = (String) file.getProperties().get("reference_size");
        if (sValue == null) return 0;
        return Long.parseLong(sValue);
    }

    /**
     * UUID of the key the file was encrypted with; downloadFile compares it with getLocalKeyUuid
     * before decrypting.
     */
    public String getKeyUuid(com.google.api.services.drive.model.File file) {
        String uuid = (String) file.getProperties().get("key_uuid");
        return uuid;
    }

    public void setKeyInfo(EncryptionKeyInfo localKey) {
        // Null is rejected with an Error, so once a key is set this method cannot switch
        // encryption off again.
        if (localKey == null) throw new Error("Keyinfo can't be null");
        this.keyInfo = localKey;
    }

    public void setLogger(SyncLogger logger) {
        this.logger = logger;
    }

    /**
     * Create and upload file to Google Drive appDataFolder
     * @param f File to upload. Must exist
     * @param name Name of file in Google drive
     */
    public com.google.api.services.drive.model.File uploadFile(File f, String name, String label) throws IOException {
        return uploadFileWithProperties(f,name,label,null);
    }

    /**
     * Upload file. Bundled keys will be added as file properties.
     */
    public com.google.api.services.drive.model.File uploadFileWithProperties(File f, String name, String label, Bundle bundle) throws IOException {
        new StringBuilder().append("Upload ").append(name);
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(name);
        fileMetadata.setParents(Collections.singletonList("appDataFolder"));
        // A raw map, so Long and Boolean values can be put alongside strings; the getters above
        // cast what Drive returns to String.
        Map prop = new HashMap();
        fileMetadata.setProperties(prop);
        // Bundle entries are copied first, so the fixed keys written afterwards (label,
        // original_md5, original_size, compressed, encrypted, key_uuid, reference_*) win over a
        // bundle value with the same key.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                prop.put(key,value);
            }
        }
        if (this.label != null) {
            prop.put("label", this.label);
        }
        try {
            // original_md5 and original_size describe the plain source file, so they are taken
            // before any transformation.
            prop.put("original_md5",FileUtils.md5(f));
        } catch (Exception e) {
            throw new Error(e);
        }
        prop.put("original_size",f.length());

        byte[] content = readFileBytes(f);
        new StringBuilder().append("Uncompressed length ").append(content.length);

        // Compression runs before encryption and downloadFile decrypts first, then decompresses;
        // the two orders must stay mirrored.
        if (compressionEnabled) {
            prop.put("compressed", true);
            ByteArrayOutputStream compressedOut = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(compressedOut);
            zip.write(content);
            // close() writes the gzip trailer; reading compressedOut before it would give an
            // incomplete stream.
            zip.close();
            content = compressedOut.toByteArray();
            new StringBuilder().append("Compressed length ").append(content.length);
        }

        // With compression on, even an empty source is non-empty by now, so the length check below
        // only trips if encryption itself returns nothing.
        if (keyInfo != null) {
            prop.put("encrypted", true);
            prop.put("key_uuid",keyInfo.getUuid());
            EncryptedPayload encryptor = new EncryptedPayload(keyInfo);
            try {
                encryptor.encrypt(content);
                content = encryptor.toBytes();
            } catch (Exception e) {
                throw new Error("Encryption failed");
            }
            if (content == null) throw new Error("encryptedBytes is null");
            if (content.length == 0) throw new Error("encryptedBytes length is null");
            new StringBuilder().append("Encrypted length ").append(content.length);
        }

        // The transformed bytes are staged on disk because FileContent streams from a File; the
        // size comparison guards against a short write.
        File tmp = writeTempFile(content);
        if (tmp.length() != content.length) throw new Error("File size mismatch");

        FileContent mediaContent = new FileContent("application/octet-stream", tmp);
        // Must run after writeTempFile so the reference checksum covers exactly the bytes
        // FileContent will send.
        putReferenceChecksum(prop,tmp);

        // Metadata and content go out in one create call with the parent set to appDataFolder;
        // only the listed fields come back in the returned File.
        Drive.Files.Create req = drive.files().create(fileMetadata, mediaContent);
        String fields = "id,name,properties,appProperties";
        req.setFields(fields);
        com.google.api.services.drive.model.File file;
        try {
            file = req.execute();
        } finally {
            // The temp file is removed once the request ends, whether or not it succeeded.
            tmp.delete();
        }
        new StringBuilder().append("Uploaded file ").append(file.getName())
                .append(" / ").append(file.getId());
        return file;
    }

    /**
     * Create and upload string to Google Drive appDataFolder
     * @param contents Text contents
     * @param name Name of file in Google drive
     */
    public com.google.api.services.drive.model.File uploadString(String contents, String name, String label) throws IOException {
        return uploadStringWithProperties(contents,name,label,null);
    }

    /**
     * Upload string. Bundled keys will added as file properties.
     */
    public com.google.api.services.drive.model.File uploadStringWithProperties(String contents, String name, String label, Bundle bundle) throws IOException {
        // Encodes the text as UTF-8 before handing it to uploadBytes.
        return uploadBytes(StringUtils.getBytesUtf8(contents),name,label,bundle);
    }

    /**
     * Create and upload file to Google Drive appDataFolder. Bundled keys will be added as file
     * properties.
     */
    public com.google.api.services.drive.model.File uploadBytes(byte[] data, String name, String label, Bundle bundle) throws IOException {
        // Two temp files exist during the call: this one holds the raw data and is deleted in
        // finally, and uploadFileWithProperties creates a second one for the transformed bytes.
        File tmp = writeTempFile(data);
        try {
            return uploadFileWithProperties(tmp, name, label, bundle);
        } finally {
            tmp.delete();
        }
    }

    /**
     * The lock is an empty upload named .lockfile. Its guid, expiry as epoch milliseconds and
     * description travel as properties, so getLockGuid, getLockExpiry and getLockDescription can
     * read them, and listLockFiles finds such files.
     */
    public com.google.api.services.drive.model.File createLockFile(String guid, Date expiryTime, String description) throws IOException {
        Bundle bundle = new Bundle();
        bundle.putString("lockfile_guid", guid);
        bundle.putLong("lockfile_expires", expiryTime.getTime());
        bundle.putString("lockfile_description",description);
        String filename = ".lockfile";
        return uploadStringWithProperties("", filename, "text/plain", bundle);
    }

    public void deleteFile(com.google.api.services.drive.model.File file) throws IOException {
        file.getName();
        String id = file.getId();
        // Deletes by id, so the File only needs its id populated.
        drive.files().delete(id).execute();
    }

    public void deleteFiles(List<com.google.api.services.drive.model.File> files) throws IOException {
        // Stops at the first failing delete, and files earlier in the list are already gone by
        // then.
        for (com.google.api.services.drive.model.File file : files) {
            new StringBuilder().append("Deleting file ").append(file);
            deleteFile(file);
        }
    }

    /**
     * Downloads the stored bytes fully into memory, then decrypts them if the encrypted property
     * is present, gunzips them if compressed is present, and writes the result. Checked exceptions
     * escape unchecked through rethrow.
     */
    public void downloadFile(com.google.api.services.drive.model.File file, OutputStream outputStream) {
        try {
            new StringBuilder().append("File to download: ").append(file);
            new StringBuilder().append("properties: ").append(file.getProperties());
            String id = file.getId();
            ByteArrayOutputStream cipherOut = new ByteArrayOutputStream();
            drive.files().get(id).executeMediaAndDownloadTo(cipherOut);
            byte[] cipherBuffer = cipherOut.toByteArray();
            byte[] plainBuffer = cipherBuffer;

            // Only the presence of these keys matters, not their values; the file must carry
            // properties, as results from findFileByName and listFilesMatching do.
            if (file.getProperties().containsKey("encrypted")) {
                if (this.keyInfo == null) throw new MissingLocalKeyError();
                String remoteKey = (String) file.getProperties().get("key_uuid");
                String localKey = getLocalKeyUuid();
                // A file without key_uuid is decrypted with the local key without a uuid check;
                // with one, it must equal the local key's uuid or an Error is thrown.
                if (remoteKey == null) {
                    logMessage("Remote key uuid not set");
                } else {
                    if (localKey == null) throw new Error("No local key, cannot decrypt");
                    if (!remoteKey.equals(localKey)) throw new Error("Key mismatch, cannot decrypt");
                }
                EncryptedPayload encryptedPayload = new EncryptedPayload(keyInfo);
                encryptedPayload.parse(cipherBuffer);
                plainBuffer = encryptedPayload.decrypt();
            }

            if (file.getProperties().containsKey("compressed")) {
                ByteArrayInputStream bin = new ByteArrayInputStream(plainBuffer);
                GZIPInputStream gzipIn = new GZIPInputStream(bin);
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // Copies in 1 KB chunks until read returns -1, so the output size is not bounded
                // by the buffer.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = gzipIn.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                gzipIn.close();
                plainBuffer = out.toByteArray();
            }
            outputStream.write(plainBuffer);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void downloadToFile(String filename, File file) throws IOException {
        // The stream is closed in finally, so on failure the target file may hold partial data or
        // none.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            downloadByName(filename,out);
        } finally {
            out.close();
        }
    }

    public void downloadByName(String filename, OutputStream outputStream) {
        // Resolves the name to the newest matching file and downloads it; an unknown name surfaces
        // as an unchecked FileNotFoundException.
        com.google.api.services.drive.model.File file = findFileByName(filename);
        downloadFile(file,outputStream);
    }

    public List<com.google.api.services.drive.model.File> listFiles() throws IOException {
        return listFilesMatching(null);
    }

    public List<com.google.api.services.drive.model.File> listFilesMatching(String q) throws IOException {
        // Every listing is confined to this instance's label. q is appended as a raw clause, so
        // callers escape their own values, as listFilesByName does.
        String query = "properties has { key = 'label' and value = '"+escapeQueryValue(label)+"' }";
        if (q != null) {
            query = query + " AND "+q;
        }
        new StringBuilder().append("findFiles ").append(query);

        FileList result = null;
        String pageToken = null;
        List<com.google.api.services.drive.model.File> resultFiles = new ArrayList<>();
        int pages = 0;
        int maxPages = 1000;
        // Fetches pages of up to 1000 files until no nextPageToken remains; 2500 matches, for
        // example, take three requests. Reaching 1000 pages with a token still pending throws an
        // Error instead of looping on.
        do {
            pages++;
            logMessage("Getting page "+pages);
            result = drive.files().list()
                    .setQ(query)
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id,name,modifiedTime,size,md5Checksum,properties)")
                    .setPageToken(pageToken)
                    .setPageSize(1000)
                    .execute();
            new StringBuilder().append("Got ").append(result.getFiles().size()).append(" files");
            resultFiles.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
            if (pageToken != null && pages >= maxPages) throw new Error("maxPages reached");
        } while (pageToken != null);
        new StringBuilder().append("Found ").append(resultFiles.size()).append(" files in total");
        return resultFiles;
    }

    public List<com.google.api.services.drive.model.File> listFilesByName(String filename) throws IOException {
        // The name is escaped before it is embedded in single quotes.
        return listFilesMatching("name = '"+escapeQueryValue(filename)+"'");
    }

    public List<com.google.api.services.drive.model.File> listLockFiles() throws IOException {
        return listFilesByName(".lockfile");
    }

    public Drive createDriveService() throws Exception {
        // Credentials request only the drive.appdata scope, so this client reaches the app data
        // folder and nothing else in the account.
        GoogleAccountCredential gaCredential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));

        GoogleSignInAccount signedIn = signInStore.getLastSignedInAccount();
        if (signedIn == null) throw new Exception("Not signed in");
        Account act = signedIn.getAccount();

        gaCredential.setSelectedAccount(act);

        HttpTransport transport = new NetHttpTransport();

        // Every request goes through createRequestInitializer, and the root URL comes from
        // getRootUrl, so the ROOT_URL_PROPERTY system property can redirect the client.
        Drive driveService = new Drive.Builder(
                transport,
                new GsonFactory(),
                createRequestInitializer(gaCredential))
                .setApplicationName(context.getString(R.string.app_name))
                .setRootUrl(getRootUrl())
                .build();

        return driveService;
    }

    /**
     * The Drive API root URL: the setting (system property) ROOT_URL_PROPERTY, else Google's.
     */
    public static final String ROOT_URL_PROPERTY = "simplejournal.drive.root_url";

    public static String getRootUrl() {
        return System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL);
    }

    public com.google.api.services.drive.model.File fetchFileMetadata(com.google.api.services.drive.model.File file) throws IOException {
        // Re-reads a file's metadata by id with the fields in fileFields, for example to refresh
        // its properties or modifiedTime.
        return drive.files().get(file.getId()).setFields(fileFields).execute();
    }

    public com.google.api.services.drive.model.File findFileByName(String filename) {
        try {
            // Attempt to fetch a specific file named filename
            new StringBuilder().append("Download ").append(filename);
            // Asks for one result ordered by modifiedTime descending, so if several files under
            // this label share the name, the most recently modified one is returned. No match
            // throws FileNotFoundException unchecked.
            String query = "properties has { key = 'label' and value = '"+escapeQueryValue(label)+"' } AND name = '"+escapeQueryValue(filename)+"'";
            Drive.Files.List request = drive.files().list()
                    .setQ(query)
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files("+fileFields+")")
                    .setPageSize(1)
                    .setOrderBy("modifiedTime desc");

            FileList list = request.execute();
            List<com.google.api.services.drive.model.File> resultFiles =
                    list.getFiles();

            if (resultFiles.size() > 1) {
                logMessage("More than one file with the same name found");
                throw new Exception("More than one file with the same name found");
            }
            if (resultFiles.size() == 0) {
                logMessage("File not found: "+filename);
                throw new FileNotFoundException("File not found: "+filename);
            }
            return resultFiles.get(0);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public String downloadAsString(String filename) {
        new StringBuilder().append("Get file as string ").append(filename);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        downloadByName(filename,out);
        // Decodes with the platform default charset, which is UTF-8 on Android and so matches
        // uploadStringWithProperties.
        return out.toString();
    }

    public String getLocalKeyUuid() {
        // Null when no key has been set.
        if (keyInfo == null) return null;
        return keyInfo.getUuid();
    }

    public String getLockDescription(com.google.api.services.drive.model.File lockfile) {
        String s = (String) lockfile.getProperties().get("lockfile_description");
        return s;
    }

    public Date getLockExpiry(com.google.api.services.drive.model.File lockfile) {
        // A lock without lockfile_expires reports an expiry at epoch 0, which is already in the
        // past.
        long l = getLongProperty(lockfile, "lockfile_expires");
        return new Date(l);
    }

    public String getLockGuid(com.google.api.services.drive.model.File lockfile) {
        String guid = (String) lockfile.getProperties().get("lockfile_guid");
        return guid;
    }

    public Date getModifiedDate(com.google.api.services.drive.model.File file) {
        // Requires modifiedTime in the requested fields; both fileFields and the listing fields
        // include it.
        DateTime modDate = file.getModifiedTime();
        return new Date(modDate.getValue());
    }

    // Escapes a value for use inside a single-quoted Drive query string
    private static String escapeQueryValue(String value) {
        if (value == null) return null;
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again; for example, it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics are erased, so the cast to T is never checked and the original throwable,
        // checked or not, is thrown unchanged. The RuntimeException return type lets callers write
        // throw rethrow(t) so the compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * Inner non-static Error, so it needs an enclosing DriveStorage. downloadFile throws it when a
     * file is marked encrypted but no key has been set, and its message is fixed.
     */
    public class MissingLocalKeyError extends Error {

        @Override
        public String getMessage() {
            return "Data is encrypted, but local key is missing.";
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }
}
