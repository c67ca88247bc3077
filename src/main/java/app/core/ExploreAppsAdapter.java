package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import il.co.wearabledevices.Galsafen.R;

import java.util.List;

/** One row per app (icon, name, description); a tap opens the app's page. */
public class ExploreAppsAdapter extends RecyclerView.Adapter<ExploreAppsAdapter.AppViewHolder> {
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImage;
        public TextView nameText;
        public TextView descriptionText;

        public AppViewHolder(View view) {
            super(view);
            iconImage = view.findViewById(R.id.imgAppIcon);
            nameText = view.findViewById(R.id.txtAppName);
            descriptionText = view.findViewById(R.id.txtAppDescription);
        }
    }

    /**
     * Rows are inflated from it, and a tap starts an activity from it with no new-task flag, so an
     * Activity is expected here.
     */
    public Context context;
    /** May be null when the list could not be read; then there are no rows. */
    public List<ExploreAppItem> apps;

    public ExploreAppsAdapter(Context context, List<ExploreAppItem> apps) {
        this.context = context;
        this.apps = apps;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false: the RecyclerView adds the row itself, and parent only supplies
        // the layout params.
        return new AppViewHolder(LayoutInflater.from(context).inflate(R.layout.explore_app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        ExploreAppItem app = apps.get(position);
        holder.iconImage.setImageDrawable(app.icon);
        holder.nameText.setText(app.name);
        holder.descriptionText.setText(app.description);
        // The listener is set on each bind, so a recycled row opens the app it now shows.
        holder.itemView.setOnClickListener(view ->
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.url))));
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }
}
