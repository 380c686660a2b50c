/*
 * Checks the app filter screen under Robolectric. Each test adds fake packages to the shadow
 * package manager, opens AppFilterActivity, waits for its rows and reads their check boxes as a
 * string through ticks. The first test follows the ticks through select-all, a row tap, the
 * system-app toggle and a back press. It then checks that a new screen restores them and that
 * connecting excludes the unticked packages. The second test checks that a rebound row resets its
 * label colour.
 */
package com.meldarel.touch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.item.AppListAdapter;

import com.meldarel.touch.ui.AppFilterActivity;
import com.meldarel.yoyovpn.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import trojan.core.proxy.VpnEngineManager;

import java.util.Set;

public class AppFilterTest extends AppTestBase {

    @Before
    public void forgetTheAppList() {
        // The cached list is static and outlives each test, so it is cleared here so that each
        // screen builds its rows from the packages installed in that test.
        AppFilterActivity.cachedAppList = null;
    }

    /**
     * Gives each fake package a label equal to its name and sets FLAG_SYSTEM only when asked, so
     * the screen can tell user apps from system apps.
     */
    void install(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName;
        if (system) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The rows' ticks in order, "x" ticked and "-" not. */
    static String ticks(RecyclerView list) {
        StringBuilder ticks = new StringBuilder();
        // Counts only the rows attached to the RecyclerView as child views, so two shown rows that
        // are both ticked give "xx".
        for (int i = 0; i < list.getChildCount(); i++) {
            ticks.append(((CheckBox) list.getChildAt(i).findViewById(R.id.cb_app_select)).isChecked() ? "x" : "-");
        }
        return ticks.toString();
    }

    @Test
    public void theTicksSavedAreWhatTheEngineLeavesOut() throws Exception {
        install("com.example.alpha", false);
        install("com.example.beta", false);
        // The system app stays hidden at first, which is why the screen shows two rows until the
        // system-app toggle is pressed.
        install("com.example.tool", true);
        MainActivity main = startMain();
        AppFilterActivity filter = Robolectric.buildActivity(AppFilterActivity.class).setup().get();
        RecyclerView list = filter.findViewById(R.id.recyclerview_app);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("xx", ticks(list));
        // Two presses of select-all leave both rows unticked; the test checks only the end state,
        // not what each press does.
        filter.findViewById(R.id.cb_select_all).performClick();
        filter.findViewById(R.id.cb_select_all).performClick();
        assertEquals("--", ticks(list));
        // Tapping the row view itself, not its check box, ticks the first row.
        list.getChildAt(0).performClick();
        assertEquals("x-", ticks(list));
        filter.findViewById(R.id.cb_show_system_app).performClick();
        // The system app is added as a third row, unticked, while the first two rows keep their
        // ticks.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("x--", ticks(list));
        // The back press must save the ticks, because the screen built next shows the saved state
        // after its cache is cleared.
        filter.onBackPressed();

        // a fresh start restores the saved ticks
        AppFilterActivity.cachedAppList = null;
        AppFilterActivity again = Robolectric.buildActivity(AppFilterActivity.class).setup().get();
        RecyclerView list2 = again.findViewById(R.id.recyclerview_app);
        // System apps are hidden again, so only the two user apps show, with the tick saved for
        // the first one.
        waitFor(() -> list2.getChildCount() == 2);
        assertEquals("x-", ticks(list2));

        ConnectTest.connect(main);
        // Only alpha was ticked, so the engine is expected to leave out the unticked user app beta
        // and the system app tool.
        assertEquals(Set.of("com.example.beta", "com.example.tool"), VpnEngineManager.getExcludedPackages());
    }

    @Test
    public void aRowLastShowingALockedAppShowsTheNextAppInBlack() throws Exception {
        install("com.example.alpha", false);
        // The test expects this package's row, which it reads at index 1, to have a gray label,
        // and the alpha row at index 0 to have a black one.
        install("com.google.android.gms", false);
        AppFilterActivity filter = Robolectric.buildActivity(AppFilterActivity.class).setup().get();
        RecyclerView list = filter.findViewById(R.id.recyclerview_app);
        waitFor(() -> list.getChildCount() == 2);
        AppListAdapter.AppViewHolder locked = (AppListAdapter.AppViewHolder) list.getChildViewHolder(list.getChildAt(1));
        TextView label = locked.itemView.findViewById(R.id.tv_app_label);
        assertEquals(context.getColor(R.color.tv_list_item_gray), label.getCurrentTextColor());
        // the row is reused for the first app, as when scrolling
        filter.adapter.onBindViewHolder(locked, 0);
        // The bind must set the colour on every call, or the reused row would keep the gray label
        // of the app it showed before.
        assertEquals(context.getColor(R.color.tv_list_item_black), label.getCurrentTextColor());
    }
}
