/*
 * Lets an entity carry a costume appearance as one string of eight comma-separated ints; serialize
 * and parse convert between that string and Values.
 */
package com.oblelix.costume;

public interface CostumeAppearance {
    String obleLix$getCostumeAppearance();
    void obleLix$setCostumeAppearance(String serialized);

    static String serialize(int head, int body, int arms, int legs,
                            int skin, int nose, int eyes, int eyebrows) {
        // Field order is head, body, arms, legs, skin, nose, eyes, eyebrows; serialize(100, 90,
        // 95, 100, 1, 2, 3, 4) gives "100,90,95,100,1,2,3,4", and parse reads it back in the same
        // order.
        return head + "," + body + "," + arms + "," + legs + ","
                + skin + "," + nose + "," + eyes + "," + eyebrows;
    }

    static Values parse(String serialized) {
        if (serialized == null || serialized.isEmpty()) return null;
        // Limit -1 keeps trailing empty fields, so "1,2,3,4,5,6,7," splits into eight parts and is
        // then rejected by parseInt.
        String[] values = serialized.split(",", -1);
        if (values.length != 8) return null;
        try {
            return new Values(
                    Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                    Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                    Integer.parseInt(values[4]), Integer.parseInt(values[5]),
                    Integer.parseInt(values[6]), Integer.parseInt(values[7]));
        } catch (NumberFormatException ignored) {
            // Any non-integer field rejects the whole string with null, the same result as a wrong
            // field count or empty input.
            return null;
        }
    }

    record Values(int head, int body, int arms, int legs,
                  int skin, int nose, int eyes, int eyebrows) {}
}
