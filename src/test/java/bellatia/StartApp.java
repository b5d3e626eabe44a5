package bellatia;

import static bellatia.Screens.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README.md), not a test: runs the app under Robolectric against the replacement
 * web service, holding two trucks, and shows what the map screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        startService();
        owner("pw", "Bluegrass Tacos", "Tacos al pastor", true);
        owner("pw", "Rupp Burgers", "Smash burgers and fries", true);
        final MainActivity activity = launch();
        idleUntil(() -> screen(activity).contains("Rupp Burgers"));
        View window = activity.getWindow().getDecorView();
        System.out.println(texts(window));
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }
}
