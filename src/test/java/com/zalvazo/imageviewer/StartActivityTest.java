package com.zalvazo.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.zalvazo.aa_image_viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
    @Test
    public void startsWithToolbarSortSpinnerAndMenu()
    {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        assertNotNull(toolbar);

        Spinner spinner = findSpinner(toolbar);
        assertNotNull(spinner);
        assertEquals(5, spinner.getAdapter().getCount());
        assertEquals(activity.getResources().getStringArray(R.array.FolderOrder)[4], spinner.getAdapter().getItem(4).toString());

        assertNotNull(toolbar.getMenu().findItem(R.id.menu_grid));
        assertNotNull(toolbar.getMenu().findItem(R.id.search).getActionView());
    }

    private static Spinner findSpinner(ViewGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            if (child instanceof Spinner)
                return (Spinner) child;
            if (child instanceof ViewGroup)
            {
                Spinner found = findSpinner((ViewGroup) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
