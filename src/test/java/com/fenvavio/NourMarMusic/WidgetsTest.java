/*
 * Robolectric tests for the app's list and image widgets: a grid whose column count is read after
 * it is laid out in a frame of a given width, a RecyclerView subclass checked for dropping its
 * adapter once it leaves the window, and the Glide module named in the manifest checked for the
 * decode format it sets.
 */
package com.fenvavio.NourMarMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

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
        // The frame is screenWidths times the screen width; with 3 columns given and two widths,
        // the tests expect 6 in portrait and 3 in landscape.
        frame.addView(view, new FrameLayout.LayoutParams(screenWidths * DisplayUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Idling the main looper runs the pending attach and layout work before the span count is
        // read.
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
        // With the land qualifier, the doubled width must leave the given count of 3 unchanged.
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
        // While attached, the view still holds the adapter it was given.
        assertNotNull(view.getAdapter());

        ((ViewGroup) view.getParent()).removeView(view);

        // removeView detaches the view from its window, so this passes only if
        // DetachingRecyclerView clears its adapter on detach.
        assertNull(view.getAdapter());
    }

    @Test
    public void glideModuleRegisteredInTheManifestDecodesArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array holds the result because the anonymous builder can only capture
        // effectively final locals.
        final DecodeFormat[] format = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        // Each module listed in the manifest applies its options to the recording builder; if none
        // sets a format, format[0] stays null and the assert fails.
        for (GlideModule module : new ManifestParser(context).parse()) {
            module.applyOptions(context, builder);
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
