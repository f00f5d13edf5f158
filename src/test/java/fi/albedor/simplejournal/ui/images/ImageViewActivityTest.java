/*
 * Checks the full-screen image viewer, with native graphics rendering. The test writes a 40×30 PNG
 * into the app's files directory and starts ImageViewActivity with that file's URI as a string in
 * the IMAGE_URI extra. It then checks that the ZoomImageView holds a drawable of that size. Next
 * it sends multi-finger events built by touch() and reads the zoom after each gesture step through
 * drawnScale(). drawnScale() draws the view onto a ScaleCanvas that records the factor passed to
 * scale().
 */
package fi.albedor.simplejournal.ui.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;


import fi.albedor.simplejournal.R;

/**
 * The full-screen viewer as the host starts it: an IMAGE_URI extra, the image shown in a zoomable
 * view, pinch to zoom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewActivityTest {

    /**
     * JUnit runs this after every test, whether it passes or fails.
     */
    @After
    public void tearDown() throws Exception {
        fi.albedor.simplejournal.TestProcess.reset();
    }

    /** Records the zoom the view applies when it draws. */
    private static class ScaleCanvas extends Canvas {
        /**
         * Horizontal factor of the latest scale() call. It stays 0 if onDraw never calls scale(),
         * so a missing zoom transform fails the assertions.
         */
        float scale;

        @Override
        public void scale(float sx, float sy) {
            // Only the x factor is recorded, and every assertion compares against this one value.
            scale = sx;
            // The call is still forwarded so drawing continues with the real transform.
            super.scale(sx, sy);
        }
    }

    /**
     * Builds one event from flat x,y pairs, where pointer i gets id i and coordinates xy[2i],
     * xy[2i+1]. For example, (100,100,200,100) gives two pointers 100 px apart. A trailing odd
     * value is dropped by the integer division.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The meta state and button state are 0, the x and
        // y precision are 1, and the device id, edge flags, source and flags are 0.
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float drawnScale(ZoomImageView view) {
        ScaleCanvas canvas = new ScaleCanvas();
        // onDraw is called directly without a layout pass, so the recorded factor is whatever zoom
        // the view currently holds.
        view.onDraw(canvas);
        return canvas.scale;
    }

    @Test
    public void showsTheImageGivenByIntentAndPinchZooms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "picture.png");
        // The PNG is written with the JVM's ImageIO, which is usable because Robolectric tests run
        // on a desktop JVM.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);

        Intent intent = new Intent(app, ImageViewActivity.class);
        intent.putExtra("IMAGE_URI", Uri.fromFile(file).toString());
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        // Runs any work the activity posted to the main looper, such as loading the image, before
        // the view is inspected.
        ShadowLooper.idleMainLooper();

        ZoomImageView image = activity.findViewById(R.id.touch_image_view);
        assertNotNull("image page shown", image);
        assertNotNull(image.getDrawable());
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertEquals(30, image.getDrawable().getIntrinsicHeight());
        // Before any gesture the view draws at scale 1.
        assertEquals(1f, drawnScale(image), 0.001f);

        // Two fingers 100 px apart spread to 200 px: twice the size, and it stays there while
        // they hold still.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index 1 is shifted into the action bits, so this reads as the second finger
        // going down at (200,100), 100 px from the first.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // The second finger moves to x=300, so the spread becomes 200 px and 200 / 100 = 2.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        assertEquals(2f, drawnScale(image), 0.001f);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        assertEquals(2f, drawnScale(image), 0.001f);
        // Closing them to 150 px shrinks it back in proportion.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 250, 100));
        // 1.5 = 150 / 100 against the starting spread, which is the same as 2 × 150 / 200 from the
        // previous spread.
        assertEquals(1.5f, drawnScale(image), 0.001f);
    }
}
