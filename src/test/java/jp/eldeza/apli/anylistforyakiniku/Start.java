/*
 * Starts the app the way a launcher would and prints each row's file-name text. It finds the
 * activity class from the package's launch intent, drives it to resumed with the intent attached,
 * and idles the main looper. It then reads the ListView at the content root.
 */
package jp.eldeza.apli.anylistforyakiniku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its Android host: the launcher intent, then the activity's
 * lifecycle up to resumed. Prints the texts of the file list's rows. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Resolving the launcher intent means the run does not name any activity class itself.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent gives the activity the same intent a real launch would
        // deliver.
        Activity app = Robolectric.buildActivity(activity, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Assumes the first screen's root is the file ListView. Only laid-out rows are printed,
        // header first.
        ListView list = (ListView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.tvFileName)).getText());
        }
    }
}
