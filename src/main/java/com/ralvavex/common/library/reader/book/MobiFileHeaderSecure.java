/*
 * Decides whether a MOBI book can be opened with the credentials held in a Security object, and
 * can write voucher records into a book buffer. validate checks the compression and encryption
 * types, then sends voucher-based encryption (type 2) to tryKeys and type 1 to checkHeader. It
 * maps their numeric error codes to InvalidBookException messages, then checks encoding and
 * version limits. tryKeys steps through key sources (place secret, hashed tokens, built-in key),
 * salted or not, and scans the voucher records for one whose checksum, id and security bits match.
 * A matching voucher or flagged header may store a book key, read back through getKey, and tryKeys
 * also records a voucher's validity window. KEY_A and KEY_B are filled once by the static
 * initializer and shared by every instance.
 */
package com.ralvavex.common.library.reader.book;

import com.amazon.system.security.Security;
import com.ralvavex.common.library.reader.InvalidBookException;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.util.Cipher;

import java.io.EOFException;
import java.io.IOException;

/**
 * Mobi file header that checks the DRM and obfuscation security of a book.
 */

public class MobiFileHeaderSecure extends MobiFileHeader
{
    // DRM keys, unscrambled in the static initializer
    private static final byte[] KEY_A = new byte[16];

    /**
     * KEY_B is the cipher key that tryKeys applies to credential-derived keys, and it is also
     * copied as the default key. KEY_A, above, is copied as the IV in checkHeader. Both start
     * zeroed and only the static initializer changes them.
     */
    private static final byte[] KEY_B = new byte[16];


    // MOBI encryption types in MOBI Header 2
    private static final int ENCRYPTION_TYPE_NONE = 0;

    /**
     * validate treats encryptionType 1 as header-checked encryption handled by checkHeader; type 2
     * is matched through ENC_TYPE_2 instead.
     */
    private static final int ENCRYPTION_TYPE_DRM = 1;

    private static final int ENCRYPTION_TYPE_OBFUSCATION = 2;

    private static final int ENCRYPTION_TYPE_RESERVED = 4;

    // values of flags
    private static final int ERR_NONE = 0;

    /**
     * Codes returned by tryKeys and checkHeader. validate turns each into an InvalidBookException
     * message, except ERR_REJECTED, which makes validate return false instead of throwing.
     */
    private static final int ERR_NOT_HANDLED = 3;

    private static final int ERR_PID = 4;

    private static final int ERR_PASSWORD = 5;

    private static final int ERR_REJECTED = 6;

    private static final int ERR_NOT_YET_ACTIVE = 7;

    private static final int ERR_CORRUPTED = 8;

    private static final int ERR_NOT_SUPPORTED = 11;

    // internal DRM key representation
    private static final int LEVEL_0 = 0;

    /**
     * These values double as tryKeys states: 2 is the place secret, 1 the hashed tokens, 3 the
     * built-in key and 0 stop. They also serve as values of its mode variable.
     */
    private static final int LEVEL_1 = 1;

    private static final int LEVEL_2 = 2;

    private static final int LEVEL_3 = 3;

    private static final int LEVEL_4 = 4;

    /**
     * ORed into the expected voucher state on the first salted pass, so salted vouchers carry bit
     * 0x10 in their low five bits.
     */
    private final static int FLAG_10 = 0x00000010;

    private final static int FLAG_20 = 0x00000020;

    private final static int FLAG_40 = 0x00000040;

    private final static int FLAG_80 = 0x00000080;

    private final static int FLAG_100 = 0x00000100;

    private final static int FLAG_200 = 0x00000200;

    private final static int FLAG_400 = 0x00000400;

    private final static int FLAG_800 = 0x00000800;

    private final static int FLAG_SIGN = 0x80000000;

    /**
     * The low five bits of a voucher's security word must equal the expected state. For example,
     * state 1 on a first salted pass expects 0x11.
     */
    private final static int LOW_BITS_1F = 0x0000001f;

    /**
     * Selects bits 0x80 and 0x100 of the security word, which tryKeys checks against the place's
     * security level.
     */
    private final static int MODE_MASK = 0x00000180;

    /**
     * Selects bits 0x200, 0x400 and 0x800; an accepted voucher needs 0x400 or 0x800 among any bits
     * set here.
     */
    private final static int CRYPT_MASK = 0x00000e00;

    private final static int HIGH_MASK = 0x7f000000;

    /**
     * If any of these bits is set in a voucher's security word, tryKeys reports ERR_NOT_SUPPORTED
     * unless state is LEVEL_4.
     */
    private final static int ALL_FLAGS_MASK = 0x00fff1a0;

    private final static int ONE = 1;

    // local information
    public static final int ENC_TYPE_2 = 2;

    private static final int SECURITY_FLAG_80 = 0x80;

    private static final int SECURITY_FLAG_100 = 0x100;

    private static final int SECURITY_FLAG_200 = 0x200;

    private static final int SECURITY_FLAG_800 = 0x800;

    private static final int SECURITY_FLAG_400 = 0x400;

    private static final int SECURITY_FLAG_SIGN = 0x80000000;

    private static final int IV_SIZE = 16;

    /**
     * checkHeader decrypts this many leading header bytes to obtain the second-stage key, ivData.
     */
    private static final int HEADER_PREFIX_SIZE = 17;

    /**
     * Length of every generated key and of the salt. Shorter source strings leave trailing zero
     * bytes.
     */
    private static final int BLOCK_SIZE = 16;

    private static final int SALT_MODE_1 = 1;

    private static final int SALT_MODE_2 = 2;

    private static final int SALT_MODE_4 = 4;

    private static final int MAX_FLAG_VALUE = 7;

    // local global variables
    private static int KEY_SIZE;

    /**
     * Together with KEY_SIZE, this fixes one voucher at 16 + 32 = 48 bytes: a 16-byte clear header
     * followed by a 32-byte encrypted payload. insertVouchers requires exactly this size.
     */
    private static int PAYLOAD_SIZE;

    /**
     * Book key. checkHeader sets it to 16 bytes of ivData when flag bit 0 is set, and tryKeys sets
     * it to payload bytes 8 to 23 when the voucher has FLAG_40. It stays null otherwise. getKey
     * returns this same array, not a copy.
     */
    private byte[] key;

    /**
     * Both stay -1 until tryKeys accepts a voucher that has a validity window; the values are
     * minutes since the epoch.
     */
    int validFrom = -1;

    int validUntil = -1;

    /**
     * The rawPDBHeader reference given to the constructor; tryKeys parses it into extra header
     * items.
     */
    private byte[] extraBytes;


    /**
     * For n from 0 to 3, key bytes 4n to 4n+3 are XORed with byte n of each 32-bit constant, least
     * significant byte first: KEY_B from w and KEY_A from y.
     */
    static
    {
        // key randomization stuff
        for (int n = 0, w = 0x7b2d932a, y = 0xa8c246dc; n < 4; ++n) {
            final byte wb = (byte) (w & 0xff);
            final byte yb = (byte) (y & 0xff);
            for (int m = 0, z = n << 2; m < 4; ++m, ++z) {
                KEY_B[z] ^= wb;
                KEY_A[z] ^= yb;
            }

            // The unsigned shift brings the next higher byte of each constant into the low
            // position for the next round.
            w >>>= 8;
            y >>>= 8;
        }

        // sizes of the two parts of a voucher
        KEY_SIZE = 16;

        PAYLOAD_SIZE = 32;
    }


    /**
     * Parsing is done by MobiFileHeader; this class adds the security checks.
     */
    public MobiFileHeaderSecure(final byte[] bookBuffer, final byte[] rawPDBHeader,
        final boolean copyBuffer) throws InvalidBookException
    {
        super(bookBuffer, rawPDBHeader, copyBuffer);

        // The array reference is kept here whatever copyBuffer says, so later changes to the
        // caller's array are seen by tryKeys.
        extraBytes = rawPDBHeader;
    }


    /**
     * 
     * Identifies if the book has security and if so that we are able to handle
     * the security mechanisms and that the user has provided us the correct
     * credentials (password or CDE/PID).
     * 
     * @param bookBuffer
     * @param security
     * @param placeName
     * @return <code>true</code> if everything has gone smoothly, <code>false</code> if the book is encrypted
     * but no security is available or if the book has expired.
     * @throws InvalidBookException
     */
    public boolean validate(final byte[] bookBuffer, final Security security,
        final String placeName) throws InvalidBookException
    {
        // Accepted compression values are 1, 2, or any value whose low byte is 0x48. For example,
        // 0x4448 passes because its low byte is 0x48.
        if ((compressionType != 1) && (compressionType != 2) && ((compressionType & 0xFF) != 0x48)) {
            throw new InvalidBookException(InvalidBookException.BAD_FORMAT);
        }

        // Unencrypted books skip the credential checks but still go through the encoding and
        // version checks below.
        if (encryptionType != 0) {
            if ((encryptionType != ENC_TYPE_2) && (encryptionType != ENCRYPTION_TYPE_DRM)) {
                throw new InvalidBookException(InvalidBookException.BAD_FORMAT);
            }

            // An encrypted book with no Security is reported by returning false, not by throwing.
            if (security == null) {
                Log.logIf(8, (security == null), "security is null on an encrypted book");
                return false;
            }

            int securityError;
            try {
                if (encryptionType == ENC_TYPE_2) {
                    securityError =
                        tryKeys(bookBuffer, voucherOffset, voucherTableLength, voucherLength, drmOffset,
                            security, placeName);
                } else {
                    if (version >= 2) {
                        // In this branch, type is the start index passed to checkHeader and offset
                        // is the length passed with it. For example, headerLength 232 and version
                        // 3 give a start of 16 + 232 + 12 = 260.
                        int offset = bookBuffer.length - headerLength - IV_SIZE;
                        int type = IV_SIZE + headerLength;
                        if (version >= 3) {
                            type += 12;
                        }
                        securityError = checkHeader(bookBuffer, type, offset, security);
                    } else {
                        // Headers older than version 2 are checked from index 14 to the end of the
                        // buffer.
                        securityError = checkHeader(bookBuffer, 14, bookBuffer.length - 14, security);
                    }
                }
            } catch (final IOException e) {
                // Read failures while walking the vouchers, such as running past the buffer end,
                // are reported as a bad format.
                throw new InvalidBookException(InvalidBookException.BAD_FORMAT);
            }

            if (securityError != ERR_NONE) {
                String errorLocalizedString;
                switch (securityError) {
                    case ERR_CORRUPTED:
                        errorLocalizedString = InvalidBookException.CORRUPTED;
                        break;
                    case ERR_PASSWORD:
                        errorLocalizedString = InvalidBookException.PASSWORD;
                        break;
                    case ERR_PID:
                        errorLocalizedString = InvalidBookException.PID;
                        break;
                    case ERR_NOT_SUPPORTED:
                        errorLocalizedString = InvalidBookException.BOOK_NOT_SUPPORTED;
                        break;
                    case ERR_NOT_YET_ACTIVE:
                        errorLocalizedString = InvalidBookException.NOT_YET_ACTIVE;
                        break;
                    case ERR_NOT_HANDLED:
                        errorLocalizedString = InvalidBookException.SECURITY_NOT_HANDLED;
                        break;
                    // special case, no exceptions are thrown for book rejected
                    case ERR_REJECTED:
                        // An expired voucher leads here, so the caller gets false rather than an
                        // exception.
                        return false;
                    default:
                        Log.log(8, "wrong securityError code");
                        errorLocalizedString = InvalidBookException.UNKNOWN;
                }

                throw new InvalidBookException(errorLocalizedString);
            }
        }

        // specific MOBI decrypted header parameter checks
        if ((encoding != 1252) && (encoding != 65001)) {
            // Reached when encoding is neither Windows-1252 nor UTF-8 (65001).
            throw new InvalidBookException(InvalidBookException.BOOK_NOT_SUPPORTED);
        }

        // The combined test holds for versions 4 and up. Such books are rejected as multipart if
        // they have a non-empty key string or a slaveIndexOffset other than -1, and rejected as
        // unsupported above version 7.
        if ((version >= 3) && (version >= 4)) {
            if ((getKeyString().length() > 0) || (slaveIndexOffset != -1)) {
                throw new InvalidBookException(InvalidBookException.MULTIPART);
            }

            if (version > 7) {
                throw new InvalidBookException(InvalidBookException.BOOK_NOT_SUPPORTED);
            }
        }

        return true;
    }


    /**
     * dbStart is the voucher table offset in bb, recNum the number of vouchers, bbLen the bound on
     * the running voucher offset, and encryptionFlags selects password mode through bit 0. It
     * returns ERR_NONE once a voucher matches. If none matches after every key source is tried, it
     * returns the failure code set below. Some checks return early with a specific code.
     */
    private int tryKeys(final byte[] bb, final int dbStart, final int recNum, final int bbLen,
        final int encryptionFlags, final Security security, final String placeName)
        throws IOException
    {
        int err = ERR_NONE;
        // One Cipher instance serves every key source and both salt passes.
        final Cipher td4 = new Cipher();

        // error code returned when no voucher matches
        int failureErr = ERR_NONE;

        // kind of credentials in use: 1 default key, 2 password, 4 place secret
        int mode = LEVEL_0;

        // key source to try after the current one, 0 to stop
        int nMode = LEVEL_0;

        // key source being tried: 1 hashed tokens, 2 place secret, 3 default key
        int state = LEVEL_2;

        // found boolean
        boolean found = false;

        // identifies if salt should be used
        boolean isSalted = false;

        // salt taken from the security range
        byte[] salt = null;

        // Prepares errCode for failure
        if ((encryptionFlags & ONE) != 0) {
            // Password mode: a failure is reported as a password error. The salt is built from
            // security.getRange(0, 1), cut to 16 characters and zero-padded, and each char keeps
            // only its low 8 bits.
            failureErr = ERR_PASSWORD;
            mode = LEVEL_2;
            final String s = security.getRange(0, ONE);
            if (s != null) {
                salt = new byte[BLOCK_SIZE];
                for (int i = 0; (i < s.length()) && (i < BLOCK_SIZE); i++) {
                    salt[i] = (byte) s.charAt(i);
                }

                isSalted = true;
            }
        } else {
            // Without bit 0, a failure is reported as a PID error and no salt is used.
            failureErr = ERR_PID;
        }

        // security level of the place
        int level = Security.STATE_0;

        // Streams extra byte for obfuscation
        final ExtraHeaderData extraData = new ExtraHeaderData();
        // If parsing fails, items stays null; findKeyItem and buildTamperProofKeys then return
        // null.
        ExtraHeaderDataItem[] items = null;
        try {
            extraData.parseItems(this, extraBytes);
            items = extraData.getItems();
        } catch (final ExtraHeaderDataException e) {
            Log.log(8, "Could not load extra header data while checking security");
        }

        // index of the next hashed token to try
        int currentToken = 0;
        // Each pass of this loop builds one 16-byte key for the current state and scans the
        // vouchers with it. state then advances through nMode until a match is found or nMode is
        // LEVEL_0.
        pass: while (true) {
            // A fresh zeroed key on each pass, so bytes left from an earlier source never leak
            // into the next one.
            final byte[] key = new byte[BLOCK_SIZE];
            switch (state) {
                // Sets key from the place secret
                case LEVEL_2:
                    state = LEVEL_2;
                    nMode = LEVEL_1;
                    mode = LEVEL_4;
                    // A negative index means the place is not known to Security, so this source is
                    // skipped.
                    level = security.getIndex(placeName);

                    if (level >= 0) {
                        final String secretTag = security.getSecretKey(placeName);

                        if (secretTag != null) {
                            // The secret, prefixed with "-", is copied byte by byte into key and
                            // then encrypted in place with KEY_B.
                            final String dashedTag = prefixWithDash(secretTag);
                            for (int i = 0; i < dashedTag.length(); i++) {
                                key[i] = (byte) dashedTag.charAt(i);
                            }
                            td4.cryptInPlace(KEY_B, key, false);
                            break;
                        }
                    }

                    // With no usable secret, level is reset so the later mode checks treat the
                    // place as having no security level.
                    level = Security.STATE_0;
                    // falls through to the hashed tokens
                // Sets key from the hashed tokens
                case LEVEL_1:
                {
                    // Set even when arriving by fall-through, so expectedState reflects the
                    // hashed-token source.
                    state = LEVEL_1;
                    int fallbackState = LEVEL_3;
                    final String providerName = security.getProviderName();
                    final String algorithm = security.getAlgorithmName();
                    final String[] mySalts = security.getSalts();

                    // check && get tamper proof keys
                    byte[] dbKeys = findKeyItem(items);
                    // Item type 209 lists the tamper-proof key items whose values are passed into
                    // the hash computation.
                    byte[][] tamper =
                        buildTamperProofKeys(dbKeys, items, encoding);

                    // The hashes are computed again on each visit; currentToken picks the next
                    // unused one.
                    final String[] hashes = Security.computeHashes(security.getDigest(),
                        security.getEncoder(), providerName, algorithm, mySalts, dbKeys, tamper);
                    if ((hashes != null) && (currentToken < hashes.length) &&
                        (hashes[currentToken] != null)) {
                        for (int i = 0; i < hashes[currentToken].length(); i++) {
                            key[i] = (byte) hashes[currentToken].charAt(i);
                        }
                        td4.crypt(KEY_B, key, 0, key, 0, key.length, false);

                        // With three hashes, the first two visits leave nMode at LEVEL_1 and the
                        // third sets LEVEL_3, so the built-in key is tried last.
                        currentToken++;

                        // iterates the tokens, then switches to the default key
                        if (currentToken < hashes.length) {
                            nMode = LEVEL_1;
                            break;
                        }
                        nMode = LEVEL_3;
                        break;
                    }
                }
                    // falls through to the default key
                // Sets default KEY_B mode
                case LEVEL_3:
                    // Password mode keeps LEVEL_2 so the limit check stays skipped; any other mode
                    // becomes LEVEL_1.
                    if (mode != LEVEL_2) {
                        mode = LEVEL_1;
                    }
                    // KEY_B itself is used as the key.
                    System.arraycopy(KEY_B, 0, key, 0, KEY_B.length);
                    state = LEVEL_3;
                    // No source follows the built-in key, so this is the last pass.
                    nMode = LEVEL_0;
                    break;
                default:
                    Log.log(8, "Invalid state");
                    break;
            }

            // 0 = first pass (salted), 1 = second pass with the salt reverted
            int saltPass = 0;
            // Runs once when unsalted and up to twice when salted.
            while (true) {
                // offset of the current voucher from dbStart
                int recOffset = 0;
                int expectedState;
                if (isSalted) {
                    if (saltPass == 0) {
                        // The first salted pass encrypts the key with the salt and expects state |
                        // 0x10. The second pass decrypts with the salt, undoing the first, and
                        // expects the plain state. For example, state 2 expects 0x12 and then
                        // 0x02.
                        expectedState = state | FLAG_10;
                        td4.crypt(salt, key, 0, key, 0, 16, false);
                    } else {
                        expectedState = state;
                        td4.crypt(salt, key, 0, key, 0, 16, true);
                    }

                    saltPass++;
                } else {
                    expectedState = state;
                }

                // checksum of the key, compared to the one of each voucher
                byte sum = 0;
                // Byte addition wraps modulo 256. A voucher is decrypted only when its stored
                // checksum equals this sum.
                for (int i = 0; i < 16; i++) {
                    sum += key[i];
                }
                for (int i = 0; i < recNum; i++) {
                    // Each voucher header is read big-endian from dbStart + recOffset: a 4-byte
                    // id, a 4-byte size, a 4-byte version and a 1-byte checksum.
                    final ByteDataInputStream di = new ByteDataInputStream(bb, true);
                    di.skip(dbStart + recOffset);
                    final int recID = di.readInt();
                    final int size = di.readInt();
                    final int version = di.readInt();
                    final byte checksum = di.readByte();

                    // A voucher version above 1 ends the whole search at once.
                    if ((version > ONE)) {
                        return ERR_NOT_SUPPORTED;
                    }
                    if (checksum == sum) {
                        // decrypts data
                        final byte[] next = new byte[PAYLOAD_SIZE];
                        // The 32-byte payload starts 16 bytes into the voucher and is decrypted
                        // with the candidate key.
                        td4.crypt(key, bb, dbStart + recOffset + 16, next, 0, PAYLOAD_SIZE, true);
                        final ByteDataInputStream dii = new ByteDataInputStream(next, true);

                        // Payload layout: id, security word, 16-byte book key at bytes 8 to 23,
                        // validUntil, validFrom. A matching id confirms the key was right.
                        final int expectedID = dii.readInt();
                        final int expectedSecurity = dii.readInt();
                        // skips the book key
                        dii.skip(16);

                        // validity period of the voucher
                        final int validUntil = dii.readInt();
                        final int validFrom = dii.readInt();

                        if (expectedID == recID) {
                            // The window is checked only when validFrom is nonzero and validUntil
                            // is not -1.
                            if (state != LEVEL_4 && validFrom != 0 && validUntil != -1) {
                                // dates are minutes since January 1, 1970 GMT
                                final int stampInMinutes = (int) (System.currentTimeMillis() / 60000L);
                                if (stampInMinutes > validUntil) {
                                    return ERR_REJECTED;
                                }
                                if (stampInMinutes < validFrom) {
                                    return ERR_NOT_YET_ACTIVE;
                                }
                                this.validFrom = validFrom;
                                this.validUntil = validUntil;
                            }

                            if ((expectedSecurity & LOW_BITS_1F) == expectedState) {
                                if ((expectedSecurity & ALL_FLAGS_MASK) != 0 && state != LEVEL_4) {
                                    return ERR_NOT_SUPPORTED;
                                }

                                // checks the security limit when no password is used
                                if (mode != LEVEL_2 && mode != LEVEL_1) {
                                    // With a limit set, the limit must match a value that the loop
                                    // derives from two constants, and the voucher must carry
                                    // 0x800. Otherwise the result is ERR_NOT_HANDLED.
                                    if (security.getLimit() != -1) {
                                        int securityCode = security.getLimit();
                                        int key3e = 0x54f91ac3;
                                        int wordKey = 0xc82e8eb3;
                                        for (int j = 0; j < 4; j++) {
                                            securityCode ^= key3e;
                                            wordKey ^= (key3e << j);
                                            key3e >>>= 8;
                                        }

                                        if (securityCode != wordKey) {
                                            int limitError = ERR_NOT_HANDLED;
                                            return ERR_NOT_HANDLED;
                                        }

                                        if ((expectedSecurity & SECURITY_FLAG_800) != SECURITY_FLAG_800) {
                                            return ERR_NOT_HANDLED;
                                        }
                                    } else if ((expectedSecurity & SECURITY_FLAG_800) ==
                                        SECURITY_FLAG_800) {
                                        return ERR_NOT_HANDLED;
                                    }
                                }

                                boolean accepted = true;
                                final int modeBits = expectedSecurity & MODE_MASK;
                                final int cryptBits = expectedSecurity & CRYPT_MASK;
                                // checks the voucher mode against the place security level
                                if (modeBits != 0) {
                                    // Bit 0x100 is accepted only at place level STATE_1 and bit
                                    // 0x80 only at STATE_2, so modeBits 0x180 pass at either
                                    // level.
                                    accepted = ((modeBits & SECURITY_FLAG_100) == SECURITY_FLAG_100 &&
                                        level == Security.STATE_1) ||
                                        (level == Security.STATE_2 &&
                                            (modeBits & SECURITY_FLAG_80) == SECURITY_FLAG_80);
                                }
                                if (accepted && cryptBits != 0) {
                                    // Crypt bits pass only if 0x400 or 0x800 is among them; 0x200
                                    // alone rejects the voucher.
                                    accepted = ((SECURITY_FLAG_800 | SECURITY_FLAG_400) & cryptBits) != 0;
                                }
                                if (accepted) {
                                    // key is here for retrieval, if anybody needs it
                                    if ((expectedSecurity & FLAG_40) != 0) {
                                        this.key = new byte[16];
                                        // The book key is copied out of payload bytes 8 to 23.
                                        System.arraycopy(next, 8, this.key, 0, 16);
                                    }
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }

                    // size moves to the next voucher. Once the running offset passes bbLen, the
                    // search stops with the failure code, even if key sources remain.
                    recOffset += size;
                    if (recOffset > bbLen) {
                        return failureErr;
                    }
                }

                // retries once with the salt reverted
                if (!found && saltPass < 2 && isSalted) {
                    // Repeats the scan with the salt reversed.
                    continue;
                }
                state = nMode;
                if (state != LEVEL_0 && !found) {
                    // Restarts the outer loop with the next key source.
                    continue pass;
                }
                if (found) {
                    failureErr = ERR_NONE;
                }
                return failureErr;
            }
        }
    }

    /*
     * Check simple obfuscation
     * @param bb
     * @param i
     * @param len
     * @param security
     * @return the error code
     */
    private int checkHeader(final byte[] bb, final int i, final int len,
        final Security security)
    {
        // i is the start index in bb and len the bytes available there. The two decryption steps
        // read 17 + 34 = 51 bytes, hence the minimum length.
        int err;
        if (len < 51) {
            err = ERR_CORRUPTED;
        } else {// extracts internal IV data for checking
            final byte[] ivData = new byte[HEADER_PREFIX_SIZE];
            final byte[] data = new byte[HEADER_PREFIX_SIZE + IV_SIZE + 1];
            final int j = i + HEADER_PREFIX_SIZE;
            final Cipher td4 = new Cipher();
            final byte[] iv = new byte[IV_SIZE];
            // A copy of KEY_A serves as the first-stage key.
            System.arraycopy(KEY_A, 0, iv, 0, IV_SIZE);
            // Decrypting the first 17 bytes gives ivData, which then serves as the key for the
            // next 34 bytes.
            td4.crypt(iv, bb, i, ivData, 0, HEADER_PREFIX_SIZE, true);
            td4.crypt(ivData, bb, j, data, 0, data.length, true);
            // A byte is signed, so the range test below masks it to 0 to 255.
            final int flags = data[0];

            // invalid flags: > 7
            if ((flags & 0xff) > 7) {
                err = ERR_CORRUPTED;
            }
            // sets internal key
            else {
                err = ERR_NONE;
                // Bit 0 of flags: the book key is the first 16 bytes of ivData; otherwise any
                // earlier key is cleared.
                if ((flags & 1) > 0) {
                    key = new byte[IV_SIZE];
                    System.arraycopy(ivData, 0, key, 0, IV_SIZE);
                } else {
                    key = null;
                }

                // checks book tag
                if ((flags & 2) > 0) {
                    // Bit 1 of flags: a stored tag must match security.getRange(0, 1). A null tag
                    // skips the check.
                    final String bookTag = security.getRange(0, 1);
                    if (bookTag != null) {
                        // compares the tag with the one stored in the header
                        final byte[] tagValue = new byte[IV_SIZE];
                        for (int k = 0; (k < bookTag.length()) && (k < IV_SIZE); k++) {
                            tagValue[k] = (byte) bookTag.charAt(k);
                        }
                        boolean valid = true;
                        // Compares up to 16 stored bytes from data[2], stopping at the first zero
                        // stored byte.
                        for (int k = 0; k < IV_SIZE && data[k + 2] != 0; ++k) {
                            if (tagValue[k] != data[k + 2]) {
                                valid = false;
                            }
                        }
                        if (!valid) {
                            err = ERR_PASSWORD;
                        }
                    }
                }
            }
        }
        return err;
    }

    /**
     * Prefix string with '-'
     * 
     * @param str
     * @return string with '-' prefixed
     */
    private final String prefixWithDash(final String str)
    {
        return "-" + str;
    }

    /**
     * 
     * @return the key setup for the book
     */
    public final byte[] getKey()
    {
        // Returns null when no check has set a key.
        return key;
    }

    /**
     * Each voucher must be exactly 48 bytes, and together they must fit within voucherLength. Both
     * checks run before any write, so a false result from them leaves browsingContent unchanged.
     * Note that each voucher array passed in is also modified.
     */
    public static boolean insertVouchers(final byte[] browsingContent, final byte[][] vouchers)
    {
        // checks the voucher sizes
        int length = 0;
        for (int i = 0; i < vouchers.length; i++) {
            length += vouchers[i].length;
            if (vouchers[i].length != (KEY_SIZE + PAYLOAD_SIZE)) {
                Log.log(8, "vouchers size is incorrect");
                return false;
            }
        }

        // check if there is enough space
        MobiFileHeader mobiHeader;
        try {
            mobiHeader = new MobiFileHeader(null, browsingContent, true);
        } catch (final InvalidBookException e) {
            Log.log(8, "mobiHeader is invalid");
            return false;
        }
        // An empty vouchers array passes: a count of zero is written and nothing is copied.
        if (length > mobiHeader.voucherLength) {
            Log.log(8, "Not enough space to put so many vouchers");
            return false;
        }

        // updates the voucher count
        final ByteDataInputStream dos = new ByteDataInputStream(browsingContent, true);
        // The voucher count is written as a 4-byte big-endian int at byte 172.
        dos.skip(172);
        try {
            dos.writeInt(vouchers.length);
            dos.skip(4);
            // The position after the count and the 4 skipped bytes.
            int offset = dos.getPosition();
            // copies the id of the last voucher, if there is one
            for (int i = 0; i < 4 && vouchers.length > 0; i++) {
                // Copies the id (first 4 bytes) of the last voucher. It must happen before the
                // loop below overwrites each voucher's first int.
                browsingContent[offset + i] = vouchers[vouchers.length - 1][i];
            }
        } catch (final EOFException e) {
            Log.log(8, "big internal error", e);
        }

        // actually write vouchers and keys
        for (int i = 0; i < vouchers.length; i++) {
            // Writes 67 into the first int of the caller's voucher array before copying it.
            ByteDataInputStream.writeIntAt(vouchers[i], 0, true, 67);
            // Vouchers are laid out back to back, 48 bytes each, starting at voucherOffset.
            System.arraycopy(vouchers[i], 0, browsingContent, mobiHeader.voucherOffset + i *
                (KEY_SIZE + PAYLOAD_SIZE), vouchers[i].length);
        }
        return true;
    }


    /**
     * Returns the binary value of the first item of type 209, or null when there is none or items
     * is null.
     */
    private static byte[] findKeyItem(final ExtraHeaderDataItem[] items)
    {
        byte[] dbKeys = null;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].getType() == 209) {
                dbKeys = items[i].getBinaryValue();
                break;
            }
        }

        return dbKeys;
    }

    /**
     * Builds an array of all the tamper proof keys from the tamper proof key info of the extra header datas and the 
     * values contained in the extra header datas.
     * 
     * @param tamperProofKeys
     * @return an array of all the tamper proof keys, effectively extracted from the items
     */
    private static byte[][] buildTamperProofKeys(final byte[] tamperProofKeys,
        final ExtraHeaderDataItem[] items, final int fileEncoding)
    {
        // Entries are 5 bytes each: a kind byte followed by a big-endian 32-bit item type. For
        // example, 01 00 00 00 64 gives kind 1 and type 100. The result holds one slot per entry,
        // null where no item matches.
        byte[][] tamper = null;

        if (tamperProofKeys != null && items != null) {
            if ((tamperProofKeys.length % 5 == 0)) {
                // Reads types and kind
                final int[] types = new int[tamperProofKeys.length / 5];
                final int[] kinds = new int[types.length];
                for (int i = 0; i < tamperProofKeys.length; i += 5) {
                    types[i / 5] =
                        (((tamperProofKeys[i + 1]) & 0xff) << 24) |
                        (((tamperProofKeys[i + 2]) & 0xff) << 16) |
                        (((tamperProofKeys[i + 3]) & 0xff) << 8) |
                        (((tamperProofKeys[i + 4]) & 0xff));
                    kinds[i / 5] = tamperProofKeys[i];
                }

                // Retrieves keys from the items
                tamper = new byte[types.length][];
                // There is no break in the inner loop, so the last item matching a type wins.
                for (int i = 0; i < tamper.length; i++) {
                    tamper[i] = null;

                    // tries to match the data with the current type
                    for (int j = 0; j < items.length; j++) {
                        if (items[j].getType() == types[i]) {
                            // Kind 0 takes the raw bytes. Any other kind decodes them with the
                            // file's encoding, then re-encodes with the platform default charset.
                            if (kinds[i] == 0) {
                                // Doesn't need to be converted, no encoding
                                tamper[i] = items[j].getBinaryValue();
                            } else {
                                // Converts from encoding i.e. textual representation
                                try {
                                    tamper[i] = new String(items[j].getBinaryValue(),
                                        (fileEncoding == 1252) ? "WINDOWS-1252" : "UTF-8").getBytes();
                                } catch (final Exception e) {
                                    // If decoding fails, the raw bytes are used instead.
                                    tamper[i] = items[j].getBinaryValue();
                                }
                            }
                        }
                    }
                }
            } else {
                // A length that is not a multiple of 5 is only logged, and the method returns
                // null.
                Log.checkCondition(tamperProofKeys.length % 5 == 0,
                    "The tamperProofKeys is not a multiple of 5");
            }
        }
        return tamper;
    }
}
