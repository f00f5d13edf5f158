/*
 * Shows an image full screen with pan and zoom. onCreate reads a URI string from the IMAGE_URI
 * intent extra, wraps it in a list and gives that list to an ImageAdapter set on a ViewPager2. For
 * each page the pager requests, the adapter inflates a layout holding a ZoomImageView and loads
 * the page's URI into it. The activity's layout also supplies a toolbar, set as the action bar,
 * and a text view given fixed text.
 */
package fi.albedor.simplejournal.ui.images;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.BaseActivity;
import fi.albedor.simplejournal.R;
import logging.AppLogger;

import java.util.ArrayList;

public class ImageViewActivity extends BaseActivity {

    AppLogger logger = new AppLogger("ImageViewer");

    ViewPager2 viewPager;

    ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_images);

        Toolbar topToolbar = (Toolbar)findViewById(R.id.top_toolbar);
        setSupportActionBar(topToolbar);

        // The pager shows one page per entry in this list, and onCreate adds exactly one.
        ArrayList<String> uris = new ArrayList<>();

        String imageUri = getIntent().getStringExtra("IMAGE_URI");
        // Debug text, built but not logged
        new StringBuilder().append("imageUri: ").append(imageUri);

        uris.add(imageUri);
        viewPager = findViewById(R.id.viewpager2);
        adapter = new ImageAdapter(uris);
        viewPager.setAdapter(adapter);

        TextView phase = findViewById(R.id.phase);
        phase.setText("Your text here");

    }

    /**
     * Declared with the raw RecyclerView.Adapter type, so onBindViewHolder receives a plain
     * ViewHolder and must cast it; the cast holds because onCreateViewHolder is the only source of
     * holders.
     */
    public class ImageAdapter extends RecyclerView.Adapter {
        private ArrayList<String> uris;

        public ImageAdapter(ArrayList<String> uris) {
            this.uris = uris;
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the pager's RecyclerView attaches the page view
            // itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_show_image, parent, false);
            return new ImageViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return uris.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            bindImage(imageViewHolder, position);
        }

        public void bindImage(ImageViewHolder holder, int position) {
            // Position indexes straight into the list, so it must lie between zero and
            // getItemCount minus one.
            String currentUri = uris.get(position);
            new StringBuilder().append("position: ").append(position).append(" currentUri: ").append(currentUri);
            holder.image.setImageURI(Uri.parse(currentUri));
        }


        public class ImageViewHolder extends RecyclerView.ViewHolder {
            /**
             * Looked up once when the holder is created, so each bind only swaps the image.
             */
            ZoomImageView image;

            public ImageViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.touch_image_view);
            }
        }
    }



}
