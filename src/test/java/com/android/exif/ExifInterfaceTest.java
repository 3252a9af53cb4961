/*
 * Checks that ExifInterface reads the orientation tag from generated JPEGs and maps each value to
 * its rotation. It also checks that Image.getOrientation gives the same rotation once the JPEG is
 * written to the cache folder. A second test covers a JPEG made with value 0, and an instance that
 * has read nothing.
 */
package com.android.exif;

import android.net.Uri;

import com.telranor.telranor.Media;
import com.telranor.telranor.util.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ExifInterfaceTest {

    @Test
    public void orientationOfEachJpegGivesItsRotation() throws Exception {
        // Each pair is an orientation value and the clockwise rotation expected for it; 1 expects
        // no turn.
        int[][] cases = {{1, 0}, {3, 180}, {6, 90}, {8, 270}};
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        for (int[] orientation : cases) {
            byte[] jpeg = Media.jpeg(8, 4, orientation[0]);
            ExifInterface exif = new ExifInterface();
            exif.readExif(new ByteArrayInputStream(jpeg));
            assertEquals(Integer.valueOf(orientation[0]), exif.getTagIntValue(ExifInterface.TAG_ORIENTATION));
            // The Integer is narrowed to short because getRotationForOrientationValue takes a
            // short.
            assertEquals(orientation[1], ExifInterface.getRotationForOrientationValue(exif.getTagIntValue(ExifInterface.TAG_ORIENTATION).shortValue()));
            // Each case gets its own file name, so no case reads a file written by an earlier one.
            Uri file = Uri.fromFile(Media.file(folder, "o" + orientation[0] + ".jpg", jpeg));
            assertEquals(orientation[1], Image.getOrientation(RuntimeEnvironment.getApplication(), file));
        }
    }

    @Test
    public void jpegWithoutExifIsNotTurnedAndNothingReadHasNoOrientation() throws Exception {
        ExifInterface exif = new ExifInterface();
        exif.readExif(new ByteArrayInputStream(Media.jpeg(8, 4, 0)));
        assertEquals(0, ExifInterface.getRotationForOrientationValue(exif.getTagIntValue(ExifInterface.TAG_ORIENTATION).shortValue()));
        // A new instance has parsed no tags, so getTagIntValue returns null.
        assertNull(new ExifInterface().getTagIntValue(ExifInterface.TAG_ORIENTATION));
    }
}
