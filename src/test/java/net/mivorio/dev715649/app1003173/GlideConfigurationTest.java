/*
 * Checks that the app's Glide setup decodes an opaque PNG as ARGB_8888 rather than the library's
 * default RGB_565. Robolectric runs with native graphics so real PNG encoding and decoding take
 * place.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {

    @Test
    public void glideDecodesAnOpaqueImageAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An opaque PNG: Glide's default would decode it as RGB_565.
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), "opaque.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // into(8, 8) returns a FutureTarget at once; the loop keeps idling the main looper for up
        // to 10 s so Glide's posted work can run.
        FutureTarget<Bitmap> future = Glide.with(context).load(file).asBitmap().into(8, 8);
        long end = System.currentTimeMillis() + 10000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails here if the 10 s ran out before the load finished.
        assertTrue(future.isDone());
        // Glide hands the result out only off the main thread.
        Bitmap bitmap = Executors.newSingleThreadExecutor().submit(() -> future.get()).get();
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
    }
}
