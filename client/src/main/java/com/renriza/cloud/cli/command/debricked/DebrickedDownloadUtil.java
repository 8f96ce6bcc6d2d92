/*
 * Fetches a CLI release archive for the current platform, along with its checksum list, the list's
 * signature and a public signing key, and checks the archive against them. Every download goes
 * through downloadFile, which creates a temp file and streams the HTTP response body into it using
 * a new HttpClient for each request. verify first checks the checksum list's signature with
 * SignatureVerifier, and only then compares the archive's SHA-256 with the line that names the
 * installer. hasAvailableUpdate separately asks the release API for the latest release name and
 * compares it with an installed Version.
 */
package com.renriza.cloud.cli.command.debricked;

import com.renriza.cloud.cli.command.packager.debricked.DebrickedException;
import com.renriza.cloud.projectpackager.util.SystemUtil;
import com.renriza.cloud.shared.support.FileResponseExtractor;
import com.renriza.cloud.shared.util.Version;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicHttpResponse;

public class DebrickedDownloadUtil {
    private final Log log = LogFactory.getLog(getClass());

    /**
     * These are the default locations. The constructor may replace each one's scheme and host with
     * a configured release site while keeping its path.
     */
    private static final String DEBRICKED_DOWNLOAD_URL = "https://github.com/debricked/cli/releases/latest/download/";
    private static final String GITHUB_API_GET_LATEST_URL = "https://api.github.com/repos/debricked/cli/releases/latest";
    private static final String DEBRICKED_PUBLIC_KEY_URL = "https://debricked.com/debricked-release-signing-key.asc";

    private final String debrickedDownloadUrl;
    private final String githubApiGetLatestUrl;
    private final String debrickedPublicKeyUrl;

    /**
     * Computed at construction from the OS and the os.arch property, e.g. cli_linux_x86_64.tar.gz
     * on a Linux amd64 JVM. The same name is used as the download file name and as the key looked
     * up in the checksum list.
     */
    private final String debrickedInstallerName = getDebrickedInstallerName(getOperatingSystem(), getArchitecture());

    /**
     * @param releaseUrl the setting debricked_release_url: blank keeps the URLs above; otherwise the
     *                   root of a release site (e.g. "http://127.0.0.1:8765") that serves the same
     *                   paths as those URLs.
     */
    public DebrickedDownloadUtil(String releaseUrl) {
        debrickedDownloadUrl = onReleaseSite(releaseUrl, DEBRICKED_DOWNLOAD_URL);
        githubApiGetLatestUrl = onReleaseSite(releaseUrl, GITHUB_API_GET_LATEST_URL);
        debrickedPublicKeyUrl = onReleaseSite(releaseUrl, DEBRICKED_PUBLIC_KEY_URL);
    }

    private static String onReleaseSite(String releaseUrl, String url) {
        // A non-blank release URL is trimmed and loses one trailing slash, then gets the default
        // URL's path appended. The release site must therefore serve the same paths as the
        // defaults. A blank or null value keeps the default unchanged.
        return StringUtils.isBlank(releaseUrl) ? url : StringUtils.removeEnd(releaseUrl.trim(), "/") + URI.create(url).getPath();
    }

    public File downloadDebrickedCli() throws DebrickedException {
        return downloadFileFromGithub(debrickedInstallerName);
    }

    public File downloadDebrickedPublicKey() throws DebrickedException {
        return downloadFile(debrickedPublicKeyUrl, "debricked.key.asc");
    }

    /**
     * All three helper files are downloaded before any check runs and are marked deleteOnExit, so
     * they remain until the JVM exits. The checksum list is used only after its signature has been
     * verified.
     */
    public void verify(File debrickedZip) throws DebrickedException {
        File checksumFile = downloadChecksumFile();
        checksumFile.deleteOnExit();

        File signatureFile = downloadChecksumFileSignature();
        signatureFile.deleteOnExit();

        File publicKey = downloadDebrickedPublicKey();
        publicKey.deleteOnExit();

        SignatureVerifier signatureVerifier = new SignatureVerifier(signatureFile, publicKey, checksumFile);
        log.debug("Verify signature of Debricked CLI...");
        boolean signatureVerified = signatureVerifier.verify();

        if (signatureVerified) {
            verifyChecksum(checksumFile, debrickedZip);
        } else {
            throw new DebrickedException("Cannot verify the checksum of the Debricked CLI. The checksum file signature is invalid.");
        }
    }

    private void verifyChecksum(File checksumFile, File debrickedZip) throws DebrickedException {
        boolean checksumVerified = false;
        try {
            for (String line : Files.readAllLines(checksumFile.toPath())) {
                String[] parts = line.split(" {2}");
                if (parts.length > 1) {
                    String expectedChecksum = parts[0];
                    String fileName = parts[1];
                    if (debrickedInstallerName.equals(fileName)) {
                        if (isChecksumValid(debrickedZip, expectedChecksum)) {
                            checksumVerified = true;
                            break;
                        } else {
                            throw new DebrickedException("The downloaded Debricked CLI installer has a wrong checksum.");
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new DebrickedException("Error verifying Debricked CLI installer checksum.", e);
        }

        if (!checksumVerified) {
            throw new DebrickedException(String.format("Checksum for %s is not found.", debrickedInstallerName));
        }
    }

    /**
     * Reads the JSON body, takes the string field "name", strips every leading "v", and builds a
     * Version from the rest, e.g. "v2.1.0" becomes "2.1.0". Non-object JSON, a missing or
     * non-primitive name, unparsable text, or an IllegalArgumentException from the chain all
     * surface as IOException.
     */
    private Version getLatestVersion() throws IOException {
        HttpClientBuilder builder = HttpClientBuilder.create();
        try (CloseableHttpClient client = builder.build()) {
            return client.execute(new HttpGet(githubApiGetLatestUrl),
                    response -> {
                        if (response.getEntity() != null) {
                            try {
                                String jsonStr = EntityUtils.toString(response.getEntity());
                                JsonElement jsonElement = JsonParser.parseString(jsonStr);
                                if (!(jsonElement instanceof JsonObject root)) {
                                    throw new JsonParseException("Wrong json structure");
                                }
                                return Optional.ofNullable(root.get("name"))
                                        .filter(JsonElement::isJsonPrimitive)
                                        .map(JsonElement::getAsString)
                                        .map(tagName -> StringUtils.stripStart(tagName, "v"))
                                        .map(Version::new)
                                        .orElseThrow(() -> new JsonParseException("The field 'name' is missing in the json"));
                            } catch (ParseException | JsonParseException e) {
                                throw new IOException("Error parsing json response", e);
                            } catch (IllegalArgumentException e) {
                                throw new IOException(e);
                            }
                        } else {
                            throw new IOException("Empty response body.");
                        }
                    });
        }
    }

    private File downloadChecksumFile() throws DebrickedException {
        return downloadFileFromGithub("checksums.txt");
    }

    private File downloadChecksumFileSignature() throws DebrickedException {
        return downloadFileFromGithub("checksums.txt.sig");
    }

    /**
     * The temp file uses the base name as its prefix and the extension as its suffix. For
     * "checksums.txt.sig", FilenameUtils gives the base "checksums.txt" and the extension "sig".
     * Download failures are wrapped with that same name.
     */
    private File downloadFile(String url, String fileName) throws DebrickedException {
        String name = FilenameUtils.getBaseName(fileName);
        String ext = FilenameUtils.getExtension(fileName);
        File tempFile = createTempFile(name, ext);
        try {
            log.debug(String.format("Downloading %s from %s to %s", fileName, url, tempFile.getAbsolutePath()));
            downloadContent(url, tempFile);
            return tempFile;
        } catch (IOException e) {
            throw new DebrickedException(String.format("Error downloading Debricked %s.%s", name, ext), e);
        }
    }

    private File downloadFileFromGithub(String fileName) throws DebrickedException {
        return downloadFile(debrickedDownloadUrl + fileName, fileName);
    }

    /**
     * Files.createTempFile inserts a generated part between the prefix and the suffix, so repeated
     * downloads of the same name do not collide.
     */
    private File createTempFile(String name, String extension) throws DebrickedException {
        try {
            return Files.createTempFile(name, "." + extension).toFile();
        } catch (IOException e) {
            throw new DebrickedException(String.format("Error saving Debricked %s.%s to the temporary location", name, extension), e);
        }
    }

    /**
     * FileResponseExtractor streams the response entity into the output file. The 200 response
     * returned by the handler is ignored by the caller, and a response without an entity becomes
     * an IOException.
     */
    private void downloadContent(String link, File output) throws IOException {
        HttpClientBuilder builder = HttpClientBuilder.create();

        try (CloseableHttpClient client = builder.build()) {
            client.execute(new HttpGet(link), response -> {
                if (response.getEntity() != null) {
                    try (InputStream inputStream = response.getEntity().getContent()) {
                        new FileResponseExtractor(output).extractData(inputStream);
                    }
                    return new BasicHttpResponse(200);
                } else {
                    throw new IOException("Empty response body.");
                }
            });
        }
    }

    /**
     * The comparison ignores case, so an uppercase digest in the list still matches the lowercase
     * hex that sha256Hex produces.
     */
    private boolean isChecksumValid(File debrickedZip, String expectedChecksum) throws IOException {
        String checksum = calculateChecksum(debrickedZip);
        return expectedChecksum.equalsIgnoreCase(checksum);
    }

    private String calculateChecksum(File debrickedZip) throws IOException {
        try (FileInputStream fis = new FileInputStream(debrickedZip)) {
            return DigestUtils.sha256Hex(fis);
        }
    }

    private String getDebrickedInstallerName(String operatingSystem, String arch) {
        return String.format("cli_%s_%s.tar.gz", operatingSystem, arch);
    }

    /**
     * Only amd64 is renamed, to x86_64. Any other os.arch value, such as aarch64, is used
     * unchanged in the installer name.
     */
    private String getArchitecture() {
        String jvmArch = System.getProperty("os.arch");
        if (jvmArch.equals("amd64")) {
            return "x86_64";
        } else {
            return jvmArch;
        }
    }

    /**
     * Any OS that SystemUtil reports as neither Windows nor Linux is treated as macOS.
     */
    private String getOperatingSystem() {
        String os;
        if (SystemUtil.isWindows()) {
            os = "windows";
        } else if (SystemUtil.isLinux()) {
            os = "linux";
        } else {
            os = "macOS";
        }
        return os;
    }

    /**
     * An update is reported only when the latest release is strictly greater than the installed
     * version; an equal or older release counts as none. Network and parse failures from
     * getLatestVersion propagate as IOException before anything is printed.
     */
    public boolean hasAvailableUpdate(Version installedVersion) throws IOException {
        Version latestVersion = getLatestVersion();
        boolean updateRequired = latestVersion.compareTo(installedVersion) > 0;
        if (updateRequired) {
            printAndLogInfo(String.format("A new Debricked CLI version is available: %s.", latestVersion.toMajorMinorPatchVersionString()));
        } else {
            printAndLogInfo("No Debricked CLI update is required.");
        }
        return updateRequired;
    }

    /**
     * Each message goes both to standard output and to the info log.
     */
    private void printAndLogInfo(String message) {
        System.out.println(message);
        log.info(message);
    }
}
