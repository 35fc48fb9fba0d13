/*
 * Checks two custom views with real drawing and a real window attach. One test inflates a list row
 * and samples the centre pixel of its indicator image before and after the row is activated. The
 * other attaches a DetachingRecyclerView to an activity's content, then removes it, and watches
 * its adapter.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * The width is fixed at 400 and the height left unspecified, so the row takes its own content
     * height. The layout then gives the indicator real bounds before it alone is drawn into a
     * bitmap of its size.
     */
    private static int centrePixel(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        View image = view.findViewById(R.id.indicator);
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        return bitmap.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    @Test
    public void tintableImageViewDrawsInTheColourOfItsState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before inflating so the layout's theme attributes resolve against it.
        activity.setTheme(R.style.AppTheme);
        View row = LayoutInflater.from(activity).inflate(R.layout.audio_list_row_audio562146, null);

        // Opaque colour of the indicator when the row is not activated.
        assertEquals(0xFF9E9E9E, centrePixel(row));
        // ViewGroup passes the activated state on to its children, so the indicator inside the row
        // is activated too. The expected pixel then switches to a second colour.
        row.setActivated(true);
        assertEquals(0xFFFF6F00, centrePixel(row));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The root is made the content view, so adding the list to it attaches the list to a
        // window.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());

        // Removing the view detaches it from the window, and that is when the adapter must be
        // dropped.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
