/*
 * Checks a detached OpenPGP signature over a data file against a key from a public key file, using
 * Bouncy Castle. verify reads the first signature from the signature file and the first key ring
 * from the key file. It then looks up the key whose ID the signature names, initialises the
 * signature with that key and streams the data file through it. Each step opens and closes its own
 * stream, so the instance holds only the three paths and verify can run again. Read and crypto
 * failures become DebrickedException, while a signature that does not match the data makes verify
 * return false.
 */
package com.renriza.cloud.cli.command.debricked;

import com.renriza.cloud.cli.command.packager.debricked.DebrickedException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

public class SignatureVerifier {

    private final File signature;

    private final File publicKey;

    private final File data;

    /**
     * The content argument is stored as the data file whose bytes the signature must cover.
     */
    public SignatureVerifier(final File signature, final File publicKey, final File content) {
        this.signature = signature;
        this.publicKey = publicKey;
        this.data = content;
    }

    /**
     * The signature is read first because the key lookup needs its key ID, and init must come
     * before any update call in verifyFile.
     */
    public boolean verify() throws DebrickedException {
        final PGPSignature pgpSignature = getPgpSignature();
        final PGPPublicKeyRing pgpPublicKeyRing = getPublicKeyRing();
        // Only the first key ring of the key file is searched, so a key held in a later ring
        // yields null and the exception below.
        final PGPPublicKey publicKey = readPublicKey(pgpPublicKeyRing, pgpSignature);
        if (publicKey != null) {
            try {
                pgpSignature.init(new BcPGPContentVerifierBuilderProvider(), publicKey);
            } catch (final PGPException e) {
                throw new DebrickedException("Error during public key initialization.", e);
            }
            return verifyFile(pgpSignature);
        } else {
            throw new DebrickedException(
                    "Error during public key initialization. Public key is not found in the file.");
        }
    }

    /**
     * Feeds the data file to the signature in chunks of up to 1024 bytes and then checks the
     * accumulated digest against the signature.
     */
    private boolean verifyFile(final PGPSignature pgpSignature) throws DebrickedException {
        try (
                final InputStream dfs = getDataFileStream();
                final BufferedInputStream bis = new BufferedInputStream(dfs);
                final DataInputStream dataInputStream = new DataInputStream(bis)
        ) {
            final byte[] data = new byte[1024];
            int bytesRead;
            do {
                bytesRead = dataInputStream.read(data, 0, data.length);
                // At end of stream read returns -1, which must not reach update as a length.
                if (bytesRead > -1) {
                    pgpSignature.update(data, 0, bytesRead);
                }
            } while (bytesRead != -1);
            return pgpSignature.verify();
        } catch (final FileNotFoundException e) {
            throw new DebrickedException("Checksum file is not found.", e);
        } catch (final IOException e) {
            throw new DebrickedException("Error reading the checksum file.", e);
        } catch (final PGPException e) {
            throw new DebrickedException("Signature verification of the checksum file failed.", e);
        }
    }

    /**
     * PGPUtil.getDecoderStream accepts either ASCII-armored or binary input, so both signature
     * file forms work.
     */
    private PGPSignature getPgpSignature() throws DebrickedException {
        try (
                final InputStream signatureStream = getSignatureStream();
                final InputStream is = PGPUtil.getDecoderStream(signatureStream)
        ) {
            final PGPObjectFactory pgpObjectFactory = new PGPObjectFactory(is, new JcaKeyFingerprintCalculator());
            // Only the first packet object is examined, and from a signature list only its first
            // entry is used.
            final Object o = pgpObjectFactory.nextObject();
            final PGPSignature pgpSignature;
            if (o instanceof PGPSignatureList signatureList) {
                if (signatureList.isEmpty()) {
                    throw new DebrickedException(
                            "The signature list provided in a checksum signature file is empty.");
                }
                pgpSignature = signatureList.get(0);
            } else if (o instanceof PGPSignature sig) {
                pgpSignature = sig;
            } else {
                throw new DebrickedException(
                        "No signature found in a checksum signature file.");
            }
            return pgpSignature;
        } catch (final IOException e) {
            throw new DebrickedException("Error reading the checksum signature file.", e);
        }
    }

    private PGPPublicKey readPublicKey(final PGPPublicKeyRing publicKeyRing, final PGPSignature pgpSignature) {
        // getPublicKey matches the 64-bit key ID against the keys in this one ring and returns
        // null when none matches.
        return publicKeyRing.getPublicKey(pgpSignature.getKeyID());
    }

    /**
     * An empty key file still parses into an empty collection, which is turned into an explicit
     * error here rather than an iterator exception.
     */
    private PGPPublicKeyRing getPublicKeyRing() throws DebrickedException {
        try (
                final InputStream publicKeyStream = getPublicKeyStream();
                final InputStream is = PGPUtil.getDecoderStream(publicKeyStream)
        ) {
            final PGPPublicKeyRingCollection publicKeyRingCollection = new PGPPublicKeyRingCollection(is,
                    new JcaKeyFingerprintCalculator());
            final Iterator<PGPPublicKeyRing> iterator = publicKeyRingCollection.getKeyRings();
            if (!iterator.hasNext()) {
                throw new DebrickedException(
                        "Cannot find a public keyring in the provided public key file.");
            }
            return iterator.next();
        } catch (IOException | PGPException e) {
            throw new DebrickedException("Error reading a public key.", e);
        }
    }

    private InputStream getPublicKeyStream() throws FileNotFoundException {
        return new FileInputStream(this.publicKey);
    }

    private InputStream getSignatureStream() throws FileNotFoundException {
        return new FileInputStream(this.signature);
    }

    private InputStream getDataFileStream() throws FileNotFoundException {
        return new FileInputStream(this.data);
    }
}
