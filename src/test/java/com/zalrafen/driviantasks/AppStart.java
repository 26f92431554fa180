/*
 * Starts the backend, points the app at it and builds OnBoardingActivity, then lays out its decor
 * view at 1080 by 1920 so the view has a size to print and draw. Its visible texts go to standard
 * output in tree order, and its pixels go to a PNG; the class's native graphics mode is what makes
 * drawing produce real pixels. The backend is stopped in finally, even when a step throws.
 */
package com.zalrafen.driviantasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.driviantasks.activities.OnBoardingActivity;
import com.zalrafen.driviantasks.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: runs the backend stand-in, launches the launcher activity under
 * Robolectric, prints the screen's visible texts and draws it to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubBackend backend = StubBackend.start(0);
        try {
            AppTestBase.pointAppAt(backend);
            Activity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("== " + activity.getClass().getSimpleName());
            printTexts(root);
            // The bitmap takes the root's size, which is nonzero only after the layout above.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen drawn to target/app-start.png");
        } finally {
            backend.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with all its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; a Button is a TextView, so its label prints too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, depth first, so texts print in the order the
            // layout declares them.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
