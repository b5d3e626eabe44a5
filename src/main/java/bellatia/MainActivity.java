/*
 * Hosts the app's two screens in the R.id.container view, one at a time: the map fragment, shown
 * at start, and the truck owners' fragment, picked from the options menu. Both fragments are built
 * once in onCreate around one shared AppInstance and kept in fields, so switching screens reuses
 * the same fragment objects.
 */
package bellatia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends ActionBarActivity {

	private AppInstance mAppInstance;
	private MapViewActivity mMapFragment;
	private TruckInfoFragment mTruckInfoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // One instance for both screens: the map loads the saved login into it, the truck screen reads it.
        mAppInstance = new AppInstance(false);
        mMapFragment = MapViewActivity.newInstance(mAppInstance);
        mTruckInfoFragment = TruckInfoFragment.newInstance(mAppInstance);

        showFragment(mMapFragment);
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the container holds before adding this one. commit
        // only schedules the change on the main thread, so it takes effect when the looper next
        // runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_map) {
            showFragment(mMapFragment);
            return true;
        }
        if (id == R.id.action_truck) {
            showFragment(mTruckInfoFragment);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
