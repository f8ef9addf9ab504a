// Stand-in for ML Kit's InputImage (com.google.mlkit:text-recognition runs only on Android's native
// libraries): the called members only. It holds the image's bytes, read from the given Uri.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final byte[] bytes;

    private InputImage(byte[] bytes) {
        this.bytes = bytes;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Bild konnte nicht geöffnet werden: " + uri);
            // Keeps the raw file bytes; the library decodes the file into a bitmap instead.
            return new InputImage(input.readAllBytes());
        }
    }

    public byte[] getBytes() {
        return bytes;
    }
}
