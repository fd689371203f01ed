/*
 * Shows one image file full screen: the "source" extra holds a file path, which Picasso loads into
 * a zoomable PhotoView.
 */
package md.xsort.dantistmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import java.io.File;

public class OnePhotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_photo_activity);

        Intent intent = getIntent();
        // PhotosFragment sets this to the photo's stored file path. If the extra is missing, new
        // File(null) throws NullPointerException.
        String source = intent.getStringExtra("source");

        PhotoView photoView = findViewById(R.id.photo_view);
        Picasso.get()
                .load(new File(source))
                .into(photoView);
    }
}
