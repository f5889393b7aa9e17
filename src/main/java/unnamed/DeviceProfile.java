/*
 * Holds one profile: an identifier, a display name, random session values, sanitized
 * android.os.Build strings, screen metrics, a five-bit feature mask pair and a tag list. The
 * constructor checks the identifier, picks a tier and refresh rate from the SDK level, then fills
 * the random values and the Build strings. fromJson and toJson carry all twenty-four instance
 * fields, so copy is a JSON round trip. validate is called at the end of fromJson and at the start
 * of toJson; it reports the first failed check through ErrorReporter and returns.
 */
package unnamed;

import android.os.Build;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Device profile data model.
public final class DeviceProfile {
    /**
     * Default metrics for a new profile; fromJson overwrites all of them from the stored object.
     */
    private static final int SMALLEST_WIDTH_DP = 720;
    private static final int SCREEN_HEIGHT = 1280;
    private static final int DENSITY_DPI = 320;
    /**
     * Five labels, one per bit of enabledMask and disabledMask; its length bounds the bit index in
     * setEnabledBit and matches the 0x1F limit in validate.
     */
    public static final String[] BIT_LABELS = {
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, "")};

    /**
     * Upper bound on each tag's length() in fromJson; MAX_TAG_COUNT bounds the list size checked
     * in validate.
     */
    private static final int MAX_TAG_BYTES = 1024;
    private static final int MAX_TAG_COUNT = 128;
    /** The class's companion; reading it initialises the class. */
    public static final Object defaults = new Object();
    public final String userId;

    public String displayName;

    public String sessionId;
    public String token;
    public String manufacturer;
    public String brand;
    public String model;
    public String product;
    public String device;
    /**
     * Raw list of String; fromJson adds a tag only if it is not already present, so tags loaded
     * from JSON hold no duplicates.
     */
    public final ArrayList tags = new ArrayList();
    public long createdAt;
    public long updatedAt;
    public int smallestWidth = SMALLEST_WIDTH_DP;
    public int lockFlag;
    public int screenWidth = 720;
    public int screenHeight = SCREEN_HEIGHT;
    public int densityDpi = DENSITY_DPI;
    public boolean active;
    public int tier;
    public int refreshRate;
    public boolean pinned;
    /**
     * 31 is 0b11111, so every one of the five bits starts enabled while disabledMask starts at
     * zero.
     */
    public int enabledMask = 31;
    public int group;
    public int disabledMask;

    public DeviceProfile(String profileUserId, String name) {
        // Before API 30 the profile starts on tier 2 at 30, otherwise on tier 0 at 60.
        int sdkTier = 0;
        // For example, SDK 29 gives tier 2 and refreshRate 30, and SDK 30 gives tier 0 and
        // refreshRate 60.
        if (Build.VERSION.SDK_INT < 30) {
            sdkTier = 2;
        }
        tier = sdkTier;
        refreshRate = sdkTier != 2 ? 60 : 30;
        // The identifier must match the decoded pattern; fromJson goes through this constructor,
        // so stored identifiers are checked the same way.
        if (!profileUserId.matches(
                StringDecoder.decode(new byte[]{}, ""))) {
            ErrorReporter.report(
                    StringDecoder.decode(new byte[]{}, ""));
            // throw null raises a NullPointerException, so no object is returned for a rejected
            // identifier.
            throw null;
        }
        userId = profileUserId;
        displayName = name;
        createdAt =
                System.currentTimeMillis();
        // Both calls overwrite fields that fromJson later replaces with stored values; for a fresh
        // profile they supply the only values.
        generateIds();
        readBuildInfo();
    }

    /**
     * Returns 32 lowercase hex characters from 16 SecureRandom bytes, two digits per byte, high
     * nibble first.
     */
    public static String generateRandomHex() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder =
                new StringBuilder(32);
        for (int byteIndex = 0;
             byteIndex < 16;
             byteIndex++) {
            // The byte is sign-extended, but the 0xF masks keep only one nibble; byte -1 becomes
            // int -1, and both (value >>> 4) & 0xF and value & 0xF give 15, so "ff" is appended.
            int value = bytes[byteIndex];
            builder.append(
                    Character.forDigit(
                            (value >>> 4) & 0xF,
                            16));
            builder.append(
                    Character.forDigit(
                            value & 0xF,
                            16));
        }
        return builder.toString();
    }

    /**
     * A null input yields one decoded constant; otherwise pattern matches are removed and the rest
     * is trimmed. A result that is empty after this yields a second constant.
     */
    public static String sanitizeText(String value) {
        String raw =
                value == null
                        ? StringDecoder.decode(new byte[]{}, "")
                        : value.replaceAll(
                        StringDecoder.decode(new byte[]{}, ""),
                        "")
                        .trim();
        String sanitized = raw;
        if (sanitized.isEmpty()) {
            return StringDecoder.decode(new byte[]{}, "");
        }
        // Caps the result at 90 chars, the same bound validate applies to the Build names; a
        // 120-char value keeps its first 90 and a 10-char value is kept whole.
        int limit = 90;
        if (sanitized.length() < limit) {
            limit = sanitized.length();
        }
        return sanitized.substring(
                0,
                limit);
    }

    /**
     * Each call draws new values; sessionId is a decoded prefix followed by 32 hex characters, and
     * token is the bare 32 hex characters.
     */
    public final void generateIds() {
        sessionId = StringDecoder.decode(new byte[]{}, "")
                .concat(generateRandomHex());
        token = generateRandomHex();
    }

    /**
     * Each Build string is sanitized the same way, so all five stay within the 90-char limit that
     * validate checks.
     */
    public final void readBuildInfo() {
        manufacturer = sanitizeText(
                Build.MANUFACTURER);
        brand = sanitizeText(Build.BRAND);
        model = sanitizeText(Build.MODEL);
        product = sanitizeText(Build.PRODUCT);
        device = sanitizeText(Build.DEVICE);
    }

    /**
     * Builds through the constructor and then replaces its generated ids, Build strings, metrics
     * and createdAt with stored values; missing required keys throw JSONException from getString,
     * getInt, getLong or getJSONArray.
     */
    public static DeviceProfile fromJson(JSONObject json)
            throws JSONException {
        DeviceProfile profile =
                new DeviceProfile(
                        json.getString(
                                StringDecoder.decode(new byte[]{}, "")),
                        json.getString(
                                StringDecoder.decode(new byte[]{}, "")));
        profile.sessionId = json.getString(
                StringDecoder.decode(new byte[]{}, ""));
        profile.token = json.getString(
                StringDecoder.decode(new byte[]{}, ""));
        profile.manufacturer =
                json.getString(
                        StringDecoder.decode(new byte[]{}, ""));
        profile.brand =
                json.getString(
                        StringDecoder.decode(new byte[]{}, ""));
        profile.model =
                json.getString(
                        StringDecoder.decode(new byte[]{}, ""));
        profile.product =
                json.getString(
                        StringDecoder.decode(new byte[]{}, ""));
        profile.device =
                json.getString(
                        StringDecoder.decode(new byte[]{}, ""));
        profile.smallestWidth =
                json.getInt(
                        StringDecoder.decode(new byte[]{}, ""));
        profile.lockFlag = json.getInt(
                StringDecoder.decode(new byte[]{}, ""));
        profile.screenWidth = json.getInt(
                StringDecoder.decode(new byte[]{}, ""));
        profile.screenHeight = json.getInt(
                StringDecoder.decode(new byte[]{}, ""));
        profile.densityDpi = json.getInt(
                StringDecoder.decode(new byte[]{}, ""));
        profile.refreshRate = json.getInt(
                StringDecoder.decode(new byte[]{}, ""));
        // An absent tier key defaults to 2, not to the SDK-based tier the constructor chose.
        profile.tier = json.optInt(
                StringDecoder.decode(new byte[]{}, ""),
                2);
        profile.enabledMask = json.getInt(
                StringDecoder.decode(new byte[]{}, ""));
        // When absent, disabledMask is the complement of enabledMask within five bits; enabledMask
        // 22 (0b10110) gives ~22 & 0x1F = 9 (0b01001).
        profile.disabledMask = json.optInt(
                StringDecoder.decode(new byte[]{}, ""),
                (~profile.enabledMask)
                        & 0x1F);
        profile.active = json.optBoolean(
                StringDecoder.decode(new byte[]{}, ""),
                false);
        profile.group = json.optInt(
                StringDecoder.decode(new byte[]{}, ""), 0);
        profile.pinned = json.optBoolean(
                StringDecoder.decode(new byte[]{}, ""),
                false);
        profile.createdAt = json.getLong(
                StringDecoder.decode(new byte[]{}, ""));
        // optLong without a fallback yields 0 when the key is absent.
        profile.updatedAt = json.optLong(
                StringDecoder.decode(new byte[]{}, ""));
        JSONArray jsonTags = json.getJSONArray(
                StringDecoder.decode(new byte[]{}, ""));
        int index = 0;
        while (index < jsonTags.length()) {
            String tag = jsonTags.getString(index);
            // One overlong or non-matching tag makes the whole load return null after a report,
            // not a partial profile.
            if (tag.length() > MAX_TAG_BYTES
                    || !tag.matches(
                    StringDecoder.decode(new byte[]{}, ""))) {
                ErrorReporter.report(
                        StringDecoder.decode(new byte[]{}, ""));
                return null;
            }
            if (!profile.tags.contains(tag)) {
                profile.tags.add(tag);
            }
            index++;
        }
        // Validation runs after all fields and tags are set, so every check sees the loaded
        // values.
        profile.validate();
        return profile;
    }

    /**
     * validate runs first and may trim displayName before it is written.
     */
    public final JSONObject toJson() throws JSONException {
        validate();
        JSONObject json = new JSONObject();
        // JSONObject.put returns the same object, so the chain writes all twenty-four keys into
        // json.
        json.put(
                        StringDecoder.decode(new byte[]{}, ""),
                        userId)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        displayName)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        sessionId)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        token)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        manufacturer)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        brand)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        model)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        product)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        device)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        smallestWidth)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        lockFlag)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        screenWidth)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        screenHeight)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        densityDpi)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        refreshRate)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        tier)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        enabledMask)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        disabledMask)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        active)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        group)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        pinned)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        createdAt)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        updatedAt)
                .put(
                        StringDecoder.decode(new byte[]{}, ""),
                        new JSONArray(tags));
        return json;
    }

    public final DeviceProfile copy() {
        try {
            // The copy gets new list and field storage filled from the JSON; any JSONException, or
            // other exception, from the round trip is rethrown as IllegalStateException with the
            // cause attached.
            return fromJson(toJson());
        } catch (Exception exception) {
            throw new IllegalStateException(
                    StringDecoder.decode(new byte[]{}, ""),
                    exception);
        }
    }

    /**
     * Checks run in a fixed order, and the first failure reports and returns, so later checks are
     * skipped; a bad displayName also leaves the name untrimmed.
     */
    public final void validate() {
        // codePointCount counts a surrogate pair as one, so the 40 limit is in code points, not
        // UTF-16 chars.
        if (displayName == null
                || displayName.trim()
                .isEmpty()
                || displayName
                .codePointCount(
                        0,
                        displayName.length())
                > 40
                || displayName.matches(
                StringDecoder.decode(new byte[]{}, ""))) {
            ErrorReporter.report(
                    StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        displayName = displayName.trim();
        // The six display values go to the DisplayProfile constructor; the created object is not
        // kept.
        new DisplayProfile(
                smallestWidth, lockFlag,
                screenWidth, screenHeight,
                densityDpi, refreshRate);
        // Only tiers 0, 1 and 2 pass, the same values the constructor and fromJson can set.
        if (tier != 0 && tier != 1 && tier != 2) {
            ErrorReporter.report(
                    StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        // Zero means no group; any other value must pass AppResources.isValidPort.
        if (group != 0
                && !AppResources
                .isValidPort(group)) {
            ErrorReporter.report(
                    StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        // Only the low five feature bits may be set.
        if ((enabledMask & ~0x1F)
                != 0
                || (disabledMask
                & ~0x1F)
                != 0
                || !sessionId.matches(
                StringDecoder.decode(new byte[]{}, ""))
                || !token.matches(
                StringDecoder.decode(new byte[]{}, ""))) {
            ErrorReporter.report(
                    StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        // The five Build strings get the same checks; the 90 limit matches sanitizeText.
        String[] names = {
                manufacturer, brand, model,
                product, device
        };
        int nameIndex = 0;
        while (nameIndex < names.length) {
            String name = names[nameIndex];
            if (name == null
                    || name.trim()
                    .isEmpty()
                    || name.length()
                    > 90
                    || name.matches(
                    StringDecoder.decode(new byte[]{}, ""))) {
                ErrorReporter.report(
                        StringDecoder.decode(new byte[]{}, ""));
                return;
            }
            nameIndex++;
        }
        // This last check has no return because nothing follows it.
        if (tags.size() > MAX_TAG_COUNT) {
            ErrorReporter.report(
                    StringDecoder.decode(new byte[]{}, ""));
        }
    }

    /**
     * Valid bits are 0 to 4; any other index is reported and leaves both masks unchanged.
     */
    public final void setEnabledBit(
            int bit,
            boolean enabled) {
        if (bit < 0
                || bit
                >= BIT_LABELS.length) {
            ErrorReporter.report(
                    StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        int value = 1 << bit;
        // The bit is set in one mask and cleared in the other, so the two masks never share it;
        // bit 2 disabled from the defaults gives enabledMask 31 to 27 and disabledMask 0 to 4.
        enabledMask = enabled
                ? enabledMask | value
                : enabledMask & ~value;
        disabledMask = enabled
                ? disabledMask & ~value
                : disabledMask | value;
    }
}
