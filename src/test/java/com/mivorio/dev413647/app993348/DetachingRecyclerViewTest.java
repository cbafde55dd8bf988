/*
 * Inflates the audio_main screen layout in a plain activity, fills its music_controls stub with
 * music_controls the way the screens do, and checks the key views are there. It then checks that
 * the DetachingRecyclerView track list gives up its adapter once it is taken out of its parent.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void screenLayoutInflatesAndTrackListDropsAdapterOnDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        // the screens inflate the controls into the stub keeping the layout's own root id
        ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(ViewStub.NO_ID);
        stub.inflate();
        // After inflate the controls' LinearLayout root has replaced the stub under the same id.
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertTrue(activity.findViewById(R.id.play) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.contentAdLayout) instanceof LinearLayout);

        DetachingRecyclerView list = (DetachingRecyclerView) activity.findViewById(R.id.recycler);
        // A minimal one-item adapter, enough for getAdapter() to be non-null.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);

        // The activity is set up and visible, so removing the list detaches it from the window,
        // and after that getAdapter() must return null.
        assertNull(list.getAdapter());
    }
}
