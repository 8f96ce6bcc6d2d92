/*
 * DebrickedReleaseStub: a plain stand-in for the Debricked CLI release site (the latest-release
 * JSON of the GitHub API, the release downloads and the release signing key), which can't be had
 * here. It serves on loopback the same paths as the public URLs, so the client reaches it with the
 * setting debricked_release_url=http://127.0.0.1:<port>.
 *
 * At start it builds cli_<os>_<arch>.tar.gz holding a Debricked CLI stand-in (the shell script
 * below), checksums.txt with the archive's SHA-256, a fresh OpenPGP key pair (BouncyCastle), the
 * detached signature checksums.txt.sig and the armored public key.
 *
 * Run with the JDK source launcher and the client's jars:
 *   java -cp "<install>/Core/lib/*" stubs/debricked/DebrickedReleaseStub.java <port> [--bad-signature] [--version X]
 * <port> 0 picks a free port. The first line printed is "Listening on http://127.0.0.1:<port>".
 * --bad-signature signs other content than checksums.txt, so the client must refuse the release.
 * --version X sets the release name "vX" and the version the CLI stand-in reports (default 2.1.0).
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;

/**
 * Builds every response at start and serves a fixed map of five byte arrays on loopback: the
 * latest-release JSON, a gzip tar holding one executable shell script, its SHA-256 line in
 * checksums.txt, a detached OpenPGP signature and the armored public key. The checksum covers the
 * archive and the signature covers the checksum file (or other bytes with --bad-signature), so the
 * three must be made in that order. Only a GET on an exact path in the map gets 200; anything else
 * gets 404 with a text body.
 */
public class DebrickedReleaseStub {

    private static final String DOWNLOAD_PATH = "/debricked/cli/releases/latest/download/";

    /**
     * The Debricked CLI stand-in. "-v" prints the version; "resolve <dir>" writes, next to each
     * pom.xml, build.gradle[.kts] and go.mod under <dir>, a lock file listing the dependencies the
     * manifest declares (maven.debricked.lock, gradle.debricked.lock, gomod.debricked.lock).
     */
    private static final String CLI_SCRIPT = """
            #!/bin/sh
            # Debricked CLI stand-in, made by stubs/debricked/DebrickedReleaseStub.java (the real CLI
            # can't be had here). "-v" prints the version; "resolve <dir>" writes next to each
            # pom.xml, build.gradle[.kts] and go.mod under <dir> a lock file listing its dependencies.
            case "$1" in
              -v|--version) echo "debricked version @VERSION@"; exit 0 ;;
              resolve) dir="${2:-.}" ;;
              *) echo "debricked stand-in: unsupported command: $*" >&2; exit 1 ;;
            esac

            # Maven: groupId:artifactId:type:version:scope of each dependency outside
            # dependencyManagement, build and profiles; ${name} versions come from <properties>.
            maven='
            function val(tag,  s) { s = $0; sub(".*<" tag ">", "", s); sub("</" tag ">.*", "", s); return s }
            index($0, "<properties>") { props = 1 }
            props {
              s = $0
              while (match(s, /<[A-Za-z0-9._-]+>[^<]*</)) {
                k = substr(s, RSTART + 1); sub(/>.*/, "", k)
                p["${" k "}"] = substr(s, RSTART + length(k) + 2, RLENGTH - length(k) - 3)
                s = substr(s, RSTART + RLENGTH)
              }
            }
            index($0, "</properties>") { props = 0 }
            index($0, "<dependencyManagement>") || index($0, "<build>") || index($0, "<profiles>") { skip++ }
            !skip && index($0, "<dependency>") { dep = 1; g = a = v = ""; t = "jar"; sc = "compile" }
            dep && index($0, "<exclusions>") { ex = 1 }
            dep && !ex && index($0, "<groupId>") { g = val("groupId") }
            dep && !ex && index($0, "<artifactId>") { a = val("artifactId") }
            dep && !ex && index($0, "<version>") { v = val("version"); if (v in p) v = p[v] }
            dep && !ex && index($0, "<type>") { t = val("type") }
            dep && !ex && index($0, "<scope>") { sc = val("scope") }
            dep && index($0, "</exclusions>") { ex = 0 }
            dep && index($0, "</dependency>") { print g ":" a ":" t ":" v ":" sc; dep = 0 }
            index($0, "</dependencyManagement>") || index($0, "</build>") || index($0, "</profiles>") { skip-- }
            '
            # Gradle: "+--- group:name:version (configuration)" for each string dependency notation.
            gradle='
            /^[[:space:]]*[A-Za-z]+[[:space:]]*[(]?[[:space:]]*["\\047][^"\\047]+:[^"\\047]+["\\047]/ {
              c = $0; sub(/^[[:space:]]*/, "", c); sub(/[^A-Za-z].*/, "", c)
              d = $0; sub(/^[^"\\047]*["\\047]/, "", d); sub(/["\\047].*/, "", d)
              print "+--- " d " (" c ")"
            }
            '
            # Go: "<module> <path>@<version>" for each requirement, as "go mod graph" prints them.
            gomod='
            $1 == "module" { m = $2 }
            $1 == "require" && $2 == "(" { req = 1; next }
            req && $1 == ")" { req = 0; next }
            $1 == "require" { print m " " $2 "@" $3; next }
            req && NF >= 2 && substr($1, 1, 2) != "//" { print m " " $1 "@" $2 }
            '

            find "$dir" -mindepth 1 '(' -name .git -o -name target -o -name build -o -name node_modules -o -name vendor ')' -prune \\
                -o -type f '(' -name pom.xml -o -name build.gradle -o -name build.gradle.kts -o -name go.mod ')' -print |
            while IFS= read -r manifest; do
              case "$manifest" in
                */pom.xml) lock=maven.debricked.lock; prog="$maven" ;;
                */go.mod) lock=gomod.debricked.lock; prog="$gomod" ;;
                *) lock=gradle.debricked.lock; prog="$gradle" ;;
              esac
              lock="$(dirname "$manifest")/$lock"
              awk "$prog" "$manifest" > "$lock" || exit 1
              echo "Resolved $manifest: $lock"
            done
            """;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: DebrickedReleaseStub <port> [--bad-signature] [--version X]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        boolean badSignature = false;
        String version = "2.1.0";
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--bad-signature")) {
                badSignature = true;
            } else if (args[i].equals("--version") && i + 1 < args.length) {
                version = args[++i];
            } else {
                throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }

        String asset = assetName();
        byte[] archive = tarGz(CLI_SCRIPT.replace("@VERSION@", version));
        byte[] checksums = (DigestUtils.sha256Hex(archive) + "  " + asset + "\n").getBytes(StandardCharsets.UTF_8);
        // A new key pair is made on each start, so the served key and signature differ from run to
        // run, unlike the published Debricked signing key, which stays the same; a key kept from
        // an earlier run will not match this signature.
        PGPKeyPair keyPair = newKeyPair();
        // A bad signature is a real signature by the served key, but over other content.
        byte[] signed = badSignature ? ("tampered\n" + new String(checksums, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8) : checksums;
        // The release JSON holds only name and tag_name, unlike the GitHub API, which also returns
        // the asset list, download URLs and dates; a client reading any other field finds it
        // missing here.
        Map<String, byte[]> files = Map.of(
                "/repos/debricked/cli/releases/latest", ("{\"name\": \"v" + version + "\", \"tag_name\": \"v" + version + "\"}").getBytes(StandardCharsets.UTF_8),
                DOWNLOAD_PATH + asset, archive,
                DOWNLOAD_PATH + "checksums.txt", checksums,
                DOWNLOAD_PATH + "checksums.txt.sig", sign(keyPair, signed),
                "/debricked-release-signing-key.asc", armoredPublicKey(keyPair));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any method other than GET gets 404 in this stub, where GitHub also answers HEAD
            // requests.
            byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(path) : null;
            int status = body != null ? 200 : 404;
            System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
            if (body == null) {
                body = ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8);
            }
            // No Content-Type header is set on any reply, unlike the GitHub API, which sends
            // application/json for the release JSON.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.println("Serving Debricked CLI v" + version + " as " + asset + (badSignature ? " with a bad signature" : ""));
    }

    /** The asset name the client asks for on this machine: cli_<os>_<arch>.tar.gz. */
    private static String assetName() {
        String osName = System.getProperty("os.name").toLowerCase();
        String os = osName.startsWith("windows") ? "windows" : osName.startsWith("linux") ? "linux" : "macOS";
        String arch = System.getProperty("os.arch");
        return String.format("cli_%s_%s.tar.gz", os, arch.equals("amd64") ? "x86_64" : arch);
    }

    private static byte[] tarGz(String script) throws IOException {
        byte[] content = script.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry("debricked");
            entry.setMode(0100755);
            entry.setSize(content.length);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    private static PGPKeyPair newKeyPair() throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 80));
        return new BcPGPKeyPair(PublicKeyPacket.VERSION_4, PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
    }

    private static byte[] armoredPublicKey(PGPKeyPair keyPair) throws Exception {
        PGPKeyRingGenerator ringGenerator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, keyPair,
                "Debricked release stand-in <release@localhost>",
                new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
                new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ArmoredOutputStream armored = new ArmoredOutputStream(bytes)) {
            ringGenerator.generatePublicKeyRing().encode(armored);
        }
        return bytes.toByteArray();
    }

    /** A binary detached signature over the given content. */
    private static byte[] sign(PGPKeyPair keyPair, byte[] content) throws Exception {
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), keyPair.getPublicKey());
        generator.init(PGPSignature.BINARY_DOCUMENT, keyPair.getPrivateKey());
        generator.update(content);
        return generator.generate().getEncoded();
    }
}
