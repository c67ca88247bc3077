/*
 * Lists apps read from the bundled asset "playStoreApps.json" in a vertical RecyclerView. Each
 * JSON entry gives a title, description and appUrl, and its icon is the asset named after the
 * title with ".png". A missing icon leaves it null, and any other loading error is printed. The
 * adapter is set once more after the try block, so the list always has an adapter, even one built
 * on null or partial data. Only the last row gets extra bottom space.
 */
package activity;

import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.wearabledevices.Galsafen.R;

import app.core.ExploreAppItem;
import app.core.ExploreAppsAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreFragment extends Fragment {
    /**
     * Adds space under the last item only, leaving every other item without offsets.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        public int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // With 5 items, only position 4 gets the bottom space; a view with no adapter position
            // (-1) gets none.
            int itemCount = state.getItemCount();
            int itemPosition = parent.getChildAdapterPosition(view);
            // Add bottom margin only for the last item
            if (itemCount > 0 && itemPosition == itemCount - 1)
                outRect.set(0, 0, 0, spacing);
            else
                outRect.set(0, 0, 0, 0);
        }
    }
    public RecyclerView appList;
    public List<ExploreAppItem> apps;
    public ExploreAppsAdapter adapter;
    public LinearLayoutManager layoutManager;
    public BroadcastReceiver receiver;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, container, false);

        // region latest
        appList = view.findViewById(R.id.recyclerViewApps);
        // Fixed size lets the list skip a relayout when item contents change.
        appList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        appList.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration =
                new ExploreFragment.SpacingItemDecoration(250);
        appList.addItemDecoration(itemDecoration);
        InputStream is = null;
        try {
            is = getActivity().getAssets().open("playStoreApps.json");
            // The buffer is sized by available() and filled by a single read, then decoded with
            // the default charset.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String json = new String(buffer);

            JSONArray objects = new JSONArray(json);
            apps = new ArrayList<>();
            // If parsing fails midway, apps keeps the entries read so far.
            for (int count = 0; count < objects.length(); count++) {
                JSONObject appJson = objects.getJSONObject(count);
                ExploreAppItem app = new ExploreAppItem();
                app.name = appJson.getString("title");
                app.description = appJson.getString("description");
                app.url = appJson.getString("appUrl");
                // For example, a title "Notes" loads the icon asset "Notes.png".
                String pngName = app.name + ".png";
                try (InputStream icon = getActivity().getAssets().open(pngName)) {
                    app.icon = Drawable.createFromStream(icon, null);
                }
                catch (IOException iconMissing) {
                    app.icon = null;
                }
                apps.add(app);
            }

            adapter = new ExploreAppsAdapter(getContext(), apps);
            appList.setAdapter(adapter);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs even after a failure, so apps may be null or partial here.
        adapter = new ExploreAppsAdapter(getContext(), apps);
        appList.setAdapter(adapter);
        return view;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only when a receiver is set, and clears the field so a later pause does not
        // unregister it again.
        if(receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
