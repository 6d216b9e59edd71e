/*
 * Encrypts and decrypts strings with per-alias AES keys kept in a BKS keystore file in the app's
 * files directory, returning Base64 text without line breaks. The singleton needs init(Context)
 * first, which sets the file path, loads or creates the keystore and creates the one shared
 * AES/CBC cipher. encode and decode then create the alias's key on first use and write the
 * keystore back to the file, initialise the shared cipher with that key and a fixed IV, and run
 * it; failures are printed and give null. The deprecated methods build an RSA key pair with a
 * self-signed certificate.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class CryptoUtils {

    /**
     * These aliases are read only by the deprecated RSA methods.
     */
    private static final String KEY_ALIAS_PRIVATE    = "key_for_pin_private";
    private static final String KEY_ALIAS_PUBLIC     = "key_for_pin_public";
    private static final String SECURE_RANDOM        = "PBKDF2WithHmacSHA1";
    private static final String TRANSFORMATION_AES   = "AES/CBC/PKCS5Padding";
    private static final String TRANSFORMATION       = "RSA/ECB/PKCS1Padding";

    /**
     * Created on the first getInstance call; every caller then shares the keystore, key generator
     * and cipher held below.
     */
    private static CryptoUtils instance;
    private KeyStore sKeyStore;
    private KeyPairGenerator sKeyPairGenerator;
    private KeyGenerator     keyGenerator;
    /**
     * One cipher object is reinitialised before every encode and decode, so each call's mode and
     * key replace those of the call before.
     */
    private Cipher sCipher;
    private String home;
    private String filename = "dataStore.keystore";
    private Context context;

    private CryptoUtils() { }

    public static CryptoUtils getInstance(){
        if (instance == null) {
            instance = new CryptoUtils();
        }
        return instance;
    }

    public void init(Context context){
        this.context = context;
        // This is the same location openFileOutput(filename) writes to, since both resolve to the
        // app's files directory, so the file read here is the one later stores overwrite.
        home = this.context.getFilesDir() + "/" + filename;
        // The keystore is set up before the cipher; each method prints its own checked exceptions
        // rather than passing them up.
        initKeyStore();
        initCipher();
    }

    private void initKeyStore(){
        try {
            sKeyStore = KeyStore.getInstance("BKS");
            File file = new File(home);
            if (file.exists()) {
                // Loaded with no password, matching the null password every store call uses.
                sKeyStore.load(new FileInputStream(file), null);
            } else {
                // With no file yet, an empty keystore is started and written out at once so the
                // file exists for the next init.
                sKeyStore.load(null, null);
                FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                sKeyStore.store(fos, null);
                fos.close();
            }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            e.printStackTrace();
        }
    }


    private void initCipher(){
        try {
            sCipher = Cipher.getInstance(TRANSFORMATION_AES);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    private void initKey(String key_alias){
        // A key is created only for an alias the keystore does not hold, so repeated calls reuse
        // the same key.
        if (!isKeyAvailable(key_alias)) {
            generateNewKey(key_alias);
        }
    }

    private boolean isKeyAvailable(String key_alias){
        // Null or empty aliases count as absent, and a keystore error also gives false, which
        // makes encode and decode return null.
        if (key_alias == null || key_alias.isEmpty()) {
            return false;
        }
        try {
            return sKeyStore.containsAlias(key_alias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Receives the alias from generateNewKey and only checks it for null. Each call with a
     * non-null argument makes a new 128-bit AES generator seeded by a fresh SecureRandom; if
     * getInstance fails, the field keeps any earlier generator.
     */
    private void initializeKeyGenerator(String pin) {
        if (pin != null) {
            try {
                keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(128, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    private void generateNewKey(String key_alias) {
        initializeKeyGenerator(key_alias);
        if (keyGenerator != null && key_alias != null) {
            // The key is stored under the alias with no password and no chain, then the whole
            // keystore file is rewritten so the key survives restarts.
            SecretKey secretKey = keyGenerator.generateKey();
            KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(secretKey);
            try {
                sKeyStore.setKeyEntry(key_alias, secretKey, null, null);
                FileOutputStream fos =  context.openFileOutput(filename, Context.MODE_PRIVATE);
                sKeyStore.store(fos, null);
                fos.close();
            } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else {
            // Reached when the alias is null or no generator exists; nothing is stored, so encode
            // and decode find no key and return null.
            LogUtils.e("sKeyPairGenerator", "sKeyPairGenerator = null");
        }

    }

    private void initCipher(int opmode, String key_alias) {
        try {
            // A fixed 16-byte IV, the AES block size CBC requires, is built from a constant's
            // UTF-8 bytes. Because encode and decode use the same one, no IV has to travel with
            // the ciphertext.
            IvParameterSpec iv = new IvParameterSpec("aesvector_keypin".getBytes("UTF-8"));
            // Both branches look up the alias's secret key and initialise the shared cipher the
            // same way, passing through only the mode.
            if (opmode == Cipher.DECRYPT_MODE) {
                initDecodeCipher(opmode, iv, key_alias);
            } else {
                initEncodeCipher(opmode, iv, key_alias);
            }
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | InvalidAlgorithmParameterException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void initDecodeCipher(int opmode, IvParameterSpec iv, String key_alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException {
        SecretKey key = getSecretKeyFromKeyStore(key_alias);
        sCipher.init(opmode, key, iv);
    }

    private void initEncodeCipher(int opmode, IvParameterSpec iv, String key_alias) throws KeyStoreException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        SecretKey key = getSecretKeyFromKeyStore(key_alias);
        sCipher.init(opmode, key, iv);
    }

    private SecretKey getSecretKeyFromKeyStore(String key_alias){
        if (key_alias != null) {
            try {
                // Uses the same null password the entries were stored with.
                SecretKey secretKey = (SecretKey) sKeyStore.getKey(key_alias, null);
                return secretKey;
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns Base64 of the AES/CBC ciphertext of the text's default-charset bytes. It returns
     * null when the cipher or key is missing or encryption fails; for a new alias the key is
     * generated and saved first.
     */
    public String encode(String inputText, String key_alias){
        byte[] encryptedText = null;
        try {
            initKey(key_alias);
            if (sCipher != null && isKeyAvailable(key_alias)) {
                initCipher(Cipher.ENCRYPT_MODE, key_alias);
                encryptedText = sCipher.doFinal(inputText.getBytes());
                return Base64.encodeToString(encryptedText, Base64.NO_WRAP);
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses encode: the Base64 text is decoded without wrap, decrypted with the alias's key and
     * the fixed IV, and turned back into a string with the default charset. Null input, empty
     * decoded bytes, a missing key or a padding failure give null.
     */
    public String decode(String encodedText, String key_alias){
        try {
            initKey(key_alias);
            // encodedText is checked only after initKey, so a call with null text can still create
            // and save a key for a new alias.
            if (sCipher != null && isKeyAvailable(key_alias) && encodedText != null) {
                initCipher(Cipher.DECRYPT_MODE, key_alias);
                byte[] decrypt = Base64.decode(encodedText, Base64.NO_WRAP);
                if (decrypt != null && decrypt.length > 0) {
                    return new String(sCipher.doFinal(decrypt));
                }
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    private void initRSACipher() {
        try {
            sCipher = Cipher.getInstance(TRANSFORMATION);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    private void initDecodeRSACipher(int opmode, IvParameterSpec iv) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException {
        PrivateKey privateKey = getPrivateKeyFromKeyStore();
        sCipher.init(opmode, privateKey);
    }

    @Deprecated
    private void initEncodeRSACipher(int opmode, IvParameterSpec iv) throws KeyStoreException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        PublicKey publicKey = getPublicKeyFromKeyStore();
        sCipher.init(opmode, publicKey);
    }

    @Deprecated
    private PrivateKey getPrivateKeyFromKeyStore(){
        try {
            PrivateKey privateKey = (PrivateKey) sKeyStore.getKey(KEY_ALIAS_PRIVATE, null);
            return privateKey;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    private PublicKey getPublicKeyFromKeyStore(){
        try {
            PublicKey publicKey = (PublicKey) sKeyStore.getKey(KEY_ALIAS_PUBLIC, null);
            return publicKey;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    private void initializeKeyPairGenerator(){
        try {
            sKeyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    private void generateNewKeyPair() {
        initializeKeyPairGenerator();
        if (sKeyPairGenerator != null) {
            sKeyPairGenerator.initialize(2048);
            KeyPair kp = sKeyPairGenerator.generateKeyPair();
            PublicKey public_key = kp.getPublic();
            PrivateKey private_key = kp.getPrivate();
            try {
                X509Certificate cert = generateV3Certificate(kp);
                Certificate[] chain = new Certificate[1];
                chain[0] = cert;

                sKeyStore.setKeyEntry(KEY_ALIAS_PRIVATE, private_key, null, chain);
                sKeyStore.setKeyEntry(KEY_ALIAS_PUBLIC, public_key, null, chain);
            } catch (InvalidKeyException | NoSuchProviderException | SignatureException | CertificateException | IOException | OperatorCreationException | KeyStoreException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.e("sKeyPairGenerator", "sKeyPairGenerator = null");
        }
    }

    @Deprecated
    private static X509Certificate generateV3Certificate(KeyPair pair) throws InvalidKeyException,
            NoSuchProviderException, SignatureException, IOException, CertificateException,
            OperatorCreationException {
        X500Name dnName = new X500Name("CN=Qeo Self Signed Cert");

        BigInteger certSerialNumber = new BigInteger(Long.toString(System.currentTimeMillis())); // serial number taken from the current time

        Date startDate = new Date(System.currentTimeMillis()); // time from which certificate is valid
        Date endDate = new Date(System.currentTimeMillis() + Long.valueOf("788400000000") ); // time after which certificate is not valid

        X500Name issuerName = new X500Name("CN=Qeo Self Signed Cert"); // issuers identity. For self signed certificate this is same as subject name

        	/*
			Create the actual builder for our certificate requirements
			Build a V3 certificate to provide our requirements
			*/
        SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());
        X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
                dnName,
                certSerialNumber,
                startDate,
                endDate,
                issuerName,
                subjectPublicKeyInfo
        );
            /*
			Adding a key usage extensions to the certificate
			*/
        certificateBuilder.addExtension(X509Extension.keyUsage, true, new KeyUsage(184));
            /*
			Adding a ExtendedKeyUsage extensions to the certificate
			*/
        Vector<KeyPurposeId> purposes = new Vector<>();
        purposes.add(KeyPurposeId.id_kp_clientAuth);
        purposes.add(KeyPurposeId.id_kp_serverAuth);
        ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(purposes);
        certificateBuilder.addExtension(X509Extension.extendedKeyUsage, false, extendedKeyUsage);

            /*
			Adding a CRLDistPoint extensions to the certificate
			*/
        GeneralName generalName1 = new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String("http://www.qeo.org/test.crl", true));
        GeneralNames generalNamesobj = new GeneralNames(generalName1);


        DistributionPointName distributionPointName = new DistributionPointName(
                DistributionPointName.FULL_NAME, generalNamesobj);
        DistributionPoint distributionPoint = new DistributionPoint(
                distributionPointName, null, null);

        GeneralName generalName = new GeneralName(GeneralName.directoryName,
                new DERIA5String("CN=CRL1, OU=CloudId, O=Qeo, C=US"));
        GeneralNames generalNames = new GeneralNames(generalName);
        DistributionPointName distributionPointName2 = new DistributionPointName(
                DistributionPointName.FULL_NAME, generalNames);
        DistributionPoint distributionPoint2 = new DistributionPoint(
                distributionPointName2, null, null);

        // Two distribution points, one named by URI and one by directory name, go into a single
        // non-critical CRL distribution points sequence.
        DistributionPoint[] dps = { distributionPoint, distributionPoint2 };
        DERSequence sq = new DERSequence(dps);
        certificateBuilder.addExtension(X509Extension.cRLDistributionPoints, false, sq);
			/*
			Generate Certificate
			*/
        X509CertificateHolder holder = certificateBuilder.build(new JcaContentSignerBuilder("SHA1WithRSAEncryption").build(pair.getPrivate()));
        ByteArrayInputStream inputStream = new ByteArrayInputStream(holder.getEncoded());
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");
        return (X509Certificate) certificateFactory.generateCertificate(inputStream);
    }
}
