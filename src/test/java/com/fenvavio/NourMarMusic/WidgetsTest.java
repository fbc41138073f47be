package com.fenvavio.NourMarMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private ColumnGridLayoutManager attachGrid(int screenWidths) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(layout);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(screenWidths * DisplayUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    @Test
    public void gridSpanCountFollowsTheViewWidthInPortrait() {
        assertEquals(6, attachGrid(2).getSpanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void gridSpanCountStaysAsGivenInLandscape() {
        assertEquals(3, attachGrid(2).getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setAdapter(new RecyclerView.Adapter() {
        });
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.getAdapter());

        ((ViewGroup) view.getParent()).removeView(view);

        assertNull(view.getAdapter());
    }

    @Test
    public void glideModuleRegisteredInTheManifestDecodesArgb8888() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo("com.fenvavio.NourMarMusic", PackageManager.GET_META_DATA);
        f_2 builder = new f_2();
        for (String name : info.metaData.keySet()) {
            if ("GlideModule".equals(info.metaData.getString(name))) {
                ((com.bumptech.glide.d.a_2) Class.forName(name).getDeclaredConstructor().newInstance()).a(builder);
            }
        }
        assertEquals(com.bumptech.glide.load.a_2.PREFER_ARGB_8888, builder.g);
    }
}
