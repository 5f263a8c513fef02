/*
 * State lives in fields shared across requests, so calls must follow the protocol order: a setup
 * body holding method, then proof, then epk, then a verify first message before the second. The
 * three public flags record how far a sender got: pinStarted, paired after the key exchange,
 * verified after a good signature.
 */
package standin;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6ServerSession;
import com.nimbusds.srp6.SRP6VerifierGenerator;
import com.nimbusds.srp6.XRoutineWithUserIdentity;
import com.valreVel.media.RTSPClient;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * The receiver side of AirPlay pairing for the stand-in receiver: PIN setup over SRP-6a (2048-bit
 * group, SHA-1) whose last step swaps Ed25519 public keys under AES-GCM, then verify: an X25519
 * exchange whose signatures travel under AES-CTR. It knows one PIN and records the sender's key.
 */
public final class StandInAirPlayPairing implements StandInAirPlayReceiver.Handler {
    private final String pin;
    private final SRP6CryptoParams params = SRP6CryptoParams.getInstance(2048, "SHA-1");
    private final EdDSANamedCurveSpec curve = EdDSANamedCurveTable.getByName("Ed25519");
    private final EdDSAPrivateKeySpec serverKey;
    private SRP6ServerSession srp;
    private byte[] sessionHash;
    private byte[] clientEdPublic;
    private byte[] verifyClientX;
    private byte[] verifyServerX;
    private byte[] verifyShared;
    public volatile boolean pinStarted = false;
    public volatile boolean paired = false;
    public volatile boolean verified = false;

    public StandInAirPlayPairing(String pin) {
        this.pin = pin;
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        this.serverKey = new EdDSAPrivateKeySpec(seed, curve);
    }

    public byte[] serverPublicKey() {
        return new EdDSAPublicKeySpec(serverKey.getA(), curve).getA().toByteArray();
    }

    @Override
    public StandInAirPlayReceiver.Reply handle(StandInAirPlayReceiver.Request request) throws Exception {
        String url = request.url;
        if (url.contains("pair-pin-start")) {
            // Nothing is generated or shown here: the PIN given to the constructor is the only one
            // setup accepts, and null answers with the receiver's default 200.
            pinStarted = true;
            return null;
        }
        if (url.contains("pair-setup")) {
            return setup(request.body);
        }
        if (url.contains("pair-verify")) {
            return verify(request.body);
        }
        return null;
    }

    private StandInAirPlayReceiver.Reply setup(byte[] body) throws Exception {
        NSDictionary in = (NSDictionary) PropertyListParser.parse(body);
        NSDictionary out = new NSDictionary();
        StandInAirPlayReceiver.Reply reply = new StandInAirPlayReceiver.Reply();
        // The step is chosen by which key the body holds, not by tracked state; a proof or epk
        // sent before the earlier steps finds srp or sessionHash null and throws, which closes the
        // connection in the receiver.
        if (in.containsKey("method")) {
            String user = ((NSString) in.get("user")).getContent();
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            SRP6VerifierGenerator generator = new SRP6VerifierGenerator(params);
            generator.setXRoutine(new XRoutineWithUserIdentity());
            BigInteger s = BigIntegerUtils.bigIntegerFromBytes(salt);
            BigInteger v = generator.generateVerifier(s, user, pin);
            srp = new SRP6ServerSession(params);
            RTSPClient.SrpDigestCalculator routines = new RTSPClient.SrpDigestCalculator();
            srp.setClientEvidenceRoutine(routines);
            srp.setServerEvidenceRoutine(routines);
            BigInteger b = srp.step1(user, s, v);
            out.put("pk", new NSData(BigIntegerUtils.bigIntegerToBytes(b)));
            out.put("salt", new NSData(salt));
        } else if (in.containsKey("proof")) {
            BigInteger a = BigIntegerUtils.bigIntegerFromBytes(((NSData) in.get("pk")).bytes());
            BigInteger m1 = BigIntegerUtils.bigIntegerFromBytes(((NSData) in.get("proof")).bytes());
            BigInteger m2;
            try {
                m2 = srp.step2(a, m1);
            } catch (Exception wrongPin) {
                reply.status = 470;
                return reply;
            }
            BigInteger shared = srp.getSessionKey();
            byte[] value = BigIntegerUtils.bigIntegerToBytes(shared);
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(value);
            sha1.update(new byte[] {0, 0, 0, 0});
            byte[] k0 = sha1.digest();
            sha1.update(value);
            sha1.update(new byte[] {0, 0, 0, 1});
            byte[] k1 = sha1.digest();
            sessionHash = concat(k0, k1);
            out.put("proof", new NSData(BigIntegerUtils.bigIntegerToBytes(m2)));
        } else if (in.containsKey("epk")) {
            byte[] key = Arrays.copyOf(sha512("Pair-Setup-AES-Key", sessionHash), 16);
            byte[] iv = Arrays.copyOf(sha512("Pair-Setup-AES-IV", sessionHash), 16);
            increment(iv);
            byte[] sealed = concat(((NSData) in.get("epk")).bytes(), ((NSData) in.get("authTag")).bytes());
            clientEdPublic = gcm(false, key, iv, sealed);
            increment(iv);
            byte[] answer = gcm(true, key, iv, serverPublicKey());
            out.put("epk", new NSData(Arrays.copyOf(answer, answer.length - 16)));
            out.put("authTag", new NSData(Arrays.copyOfRange(answer, answer.length - 16, answer.length)));
            paired = true;
        }
        reply.body = BinaryPropertyListWriter.writeToArray(out);
        reply.contentType = "application/x-apple-binary-plist";
        return reply;
    }

    private StandInAirPlayReceiver.Reply verify(byte[] body) throws Exception {
        StandInAirPlayReceiver.Reply reply = new StandInAirPlayReceiver.Reply();
        // Any first byte other than 1 is handled as the second message.
        if (body[0] == 1) {
            verifyClientX = Arrays.copyOfRange(body, 4, 36);
            byte[] clientEd = Arrays.copyOfRange(body, 36, 68);
            // With no setup done first, clientEdPublic is null and any sender key is accepted and
            // kept.
            if (clientEdPublic != null && !Arrays.equals(clientEd, clientEdPublic)) {
                reply.status = 470;
                return reply;
            }
            clientEdPublic = clientEd;
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            verifyServerX = new byte[32];
            X25519.scalarMultBase(secret, 0, verifyServerX, 0);
            verifyShared = new byte[32];
            X25519.scalarMult(secret, 0, verifyClientX, 0, verifyShared, 0);
            EdDSAEngine signer = new EdDSAEngine();
            signer.initSign(new EdDSAPrivateKey(serverKey));
            byte[] signature = signer.signOneShot(concat(verifyServerX, verifyClientX));
            reply.body = concat(verifyServerX, ctr().doFinal(signature));
            reply.contentType = "application/octet-stream";
        } else {
            byte[] signature = ctr().doFinal(Arrays.copyOfRange(body, 4, body.length));
            EdDSAEngine checker = new EdDSAEngine();
            checker.initVerify(new EdDSAPublicKey(new EdDSAPublicKeySpec(clientEdPublic, curve)));
            if (!checker.verifyOneShot(concat(verifyClientX, verifyServerX), signature)) {
                reply.status = 470;
                return reply;
            }
            verified = true;
        }
        return reply;
    }

    /** A fresh AES-CTR cipher for each verify message, as the sender uses. */
    private Cipher ctr() throws Exception {
        byte[] key = Arrays.copyOf(sha512("Pair-Verify-AES-Key", verifyShared), 16);
        byte[] iv = Arrays.copyOf(sha512("Pair-Verify-AES-IV", verifyShared), 16);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] gcm(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws Exception {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        cipher.doFinal(out, len);
        return out;
    }

    private static void increment(byte[] iv) {
        for (int i = iv.length - 1; i >= 0; --i) {
            if (++iv[i] != 0) break;
        }
    }

    private static byte[] sha512(String label, byte[] value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.update(label.getBytes(StandardCharsets.UTF_8));
        digest.update(value);
        return digest.digest();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
