package md.xsort.dantistmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, under Robolectric as the host, and prints the texts that
 * the home screen shows. Run it with README's start command; a plain "mvn test" skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.start();
        for (String text : AppHost.texts(activity.getWindow().getDecorView()))
            System.out.println(text);
    }
}
