/*
 * Maps a bit-width label to a numeric code: "32" gives SYSTEM_32 with code 1, and any other text
 * gives SYSTEM_64 with code 2.
 */
package netbank.firm.config;

public enum SystemTypeEnum {
    SYSTEM_32("32", 1),
    SYSTEM_64("64", 2);

    /**
     * 32|64
     */
    private String bitName;

    /**
     * 32-1|64-2
     */
    private Integer code;

    SystemTypeEnum(String bitName, Integer code) {
        this.bitName = bitName;
        this.code = code;
    }

    public static SystemTypeEnum getEnumByBitName(String bitName) {
        // Calling equals on the constant's label means a null argument needs no check and falls
        // through to SYSTEM_64.
        if (SYSTEM_32.bitName.equals(bitName)) {
            return SYSTEM_32;
        } else {
            return SYSTEM_64;
        }
    }

    public Integer getCode() {
        return this.code;
    }
}
