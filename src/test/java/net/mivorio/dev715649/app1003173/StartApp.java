/*
 * Walks every activity the package manager resolves for this package's launcher intent. Each one
 * is built and taken through setup by Robolectric, and AppHost is then run. The visible texts are
 * read depth first, and the decor view is drawn at a fixed 720 by 1280 size into a bitmap. Native
 * graphics mode is what gives that bitmap real pixels to save.
 */
package net.mivorio.dev715649.app1003173;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric: each launcher screen of the manifest (or only the one named by
 * -Dscreen=...) with AppHost running its services, prints the texts it shows and saves a PNG of its
 * window under target/.
 * It asserts nothing; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Empty when no -Dscreen is given, which keeps every launcher activity.
        String screen = System.getProperty("screen", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            // The match is on a dot plus the simple name, so screen=Main keeps a.b.Main but skips
            // a.b.MyMain.
            if (!screen.isEmpty() && !name.endsWith("." + screen)) {
                continue;
            }
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, name);
            // A new AppHost for each screen. It is run only after setup has taken the activity to
            // its resumed state.
            AppHost host = new AppHost();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            host.run();
            System.out.println("=== " + name + " \"" + activity.getTitle() + "\"");
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            for (String text : texts) {
                System.out.println("  " + text);
            }
            // Without a real screen the window has no size, so it is measured exactly. The bitmap
            // has the same size, so the drawing covers the whole window.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named by the simple class name, for example a.b.Main becomes target/Main.png. The
            // target folder must already exist or FileOutputStream throws.
            File png = new File("target", name.substring(name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  (window saved as " + png.getPath() + ")");
        }
    }

    /**
     * Pre-order walk. A view that is not VISIBLE is skipped along with its whole subtree, so texts
     * inside a GONE container are left out. Empty texts are not collected.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
