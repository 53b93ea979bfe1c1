package android.support.media;

import java.io.IOException;

/**
 * Stand-in for the support library's ExifInterface, which is not served: Picasso 2.71828 reads a
 * local file's orientation through these members. It hands on to android.media.ExifInterface.
 */
public class ExifInterface {

    private final android.media.ExifInterface exifInterface;

    public ExifInterface(String filename) throws IOException {
        exifInterface = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exifInterface.getAttributeInt(tag, defaultValue);
    }
}
