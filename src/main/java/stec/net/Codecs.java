package stec.net;

import java.util.Base64;

// Encoders for mail and certificate data.

public class Codecs {

    private static final String COPYRIGHT =
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    // Base64 without line breaks; callers wrap the lines themselves.

    public static byte[] base64Encode(byte[] data) {
        // Each 3 input bytes become 4 output bytes, padded with '='. For example, 5 bytes encode
        // to 8.
        return Base64.getEncoder().encode(data);
    }
}
