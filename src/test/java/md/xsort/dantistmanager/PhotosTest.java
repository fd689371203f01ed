/*
 * Covers a patient's photos screen, opened from the patient form. The list shows each photo's
 * date, comment and file size. Picked images are attached, comments are saved when a field loses
 * focus, and a tapped image opens in OnePhotoActivity. Checked photos are detached, and back
 * returns to the patient. flipImage is also tested directly: it turns landscape bitmaps upright.
 */
package md.xsort.dantistmanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import models.Photo;

import static md.xsort.dantistmanager.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Test
    public void photosListAttachCommentOpenDetachAndBackToThePatient() throws Exception {
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        int ann = addPatient("Ann Lee", "", "");
        Photo front = new Photo();
        front.setPatientId(ann);
        front.setSource(GalleryProvider.image("front.png", 4, 4).getQueryParameter("path"));
        front.setComments("front");
        db().insertPhoto(front);
        MainActivity activity = start();
        openPatient(activity, ann);
        click(activity, R.id.photosBtn);

        assertEquals("Ann Lee", text(activity, R.id.tvPatientName));
        assertEquals("Photos (1)", text(activity, R.id.tvPhotosTitle));
        ViewGroup rows = activity.findViewById(R.id.photosLayout);
        List<String> first = texts(rows.getChildAt(0));
        // The date reads as two-digit day, three-letter month, year and time; the assertion
        // message shows the actual text if it fails.
        assertTrue(first.get(0), first.get(0).matches("\\d\\d\\.\\w{3}\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals("front", first.get(1));
        // The size is shown in megabytes to two decimals, so a 4x4 PNG rounds to 0.00.
        assertEquals("front.png (0.00 Mb)", first.get(2));

        click(activity, R.id.attachPhotosBtn);
        pick(activity, GalleryProvider.image("side.png", 8, 6));
        // A pick that is no local file has no path and adds nothing.
        click(activity, R.id.attachPhotosBtn);
        pick(activity, Uri.parse("content://gallery/image"));
        assertEquals("Photos (2)", text(activity, R.id.tvPhotosTitle));
        assertEquals(2, db().getPatientPhotos(ann).size());
        // The comment is stored only on focus loss, so focus is moved to row 0 before the database
        // is read.
        EditText comment = rows.getChildAt(1).findViewById(R.id.editText);
        comment.requestFocus();
        comment.setText("side view");
        rows.getChildAt(0).findViewById(R.id.editText).requestFocus();
        assertEquals("side view", db().getPatientPhotos(ann).get(1).getComments());

        // Tapping the image starts OnePhotoActivity, which is then built from that same intent to
        // check its zoomable view.
        rows.getChildAt(1).findViewById(R.id.imageView).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnePhotoActivity.class.getName(), open.getComponent().getClassName());
        OnePhotoActivity photo = Robolectric.buildActivity(OnePhotoActivity.class, open).setup().get();
        assertTrue(photo.findViewById(R.id.photo_view) instanceof PhotoView);

        ((CheckBox) rows.getChildAt(0).findViewById(R.id.checkBox)).setChecked(true);
        click(activity, R.id.detachPhotosBtn);
        assertEquals("Photos detached", toast());
        assertEquals("Photos (1)", text(activity, R.id.tvPhotosTitle));
        assertEquals(1, rows.getChildCount());
        assertEquals("side view", db().getPatientPhotos(ann).get(0).getComments());
        assertEquals(1, db().getPatientPhotos(ann).size());

        // Back returns to the patient form with Ann's details loaded.
        click(activity, R.id.backToPatientBtn);
        assertEquals("Ann Lee", text(activity, R.id.editName));
    }

    @Test
    public void flipImageKeepsAPortraitBitmapsSizeAndTurnsALandscapeOneUpright() {
        // A 2x3 portrait bitmap keeps its size, while an 8x6 landscape one comes back as 6x8,
        // turned upright.
        Bitmap portrait = PhotosFragment.flipImage(Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888));
        assertEquals(2, portrait.getWidth());
        assertEquals(3, portrait.getHeight());

        Bitmap landscape = PhotosFragment.flipImage(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        assertEquals(6, landscape.getWidth());
        assertEquals(8, landscape.getHeight());
    }
}
