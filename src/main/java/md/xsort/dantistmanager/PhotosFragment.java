/*
 * Shows the photos attached to one patient and lets the user attach, comment on, view and detach
 * them. The patient id comes from the "patient_id" argument. Each photo is a database row holding
 * a file path, and each list row's view id is the photo id, which the comment and detach handlers
 * read back from the row. numPhotos drives the title: it is set from the database list, then
 * raised or lowered as photos are attached or detached. Checked rows are collected in
 * selectedCheckboxes until the detach button removes them from both the layout and the database.
 */
package md.xsort.dantistmanager;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import helpers.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import models.Patient;
import models.Photo;

public class PhotosFragment extends Fragment {

    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    ArrayList<Photo> photos;
    LinearLayout photosLayout;
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int patientId = 0;
    /**
     * Holds the checkbox views themselves, not ids. The row and the photo id are reached through
     * each checkbox's parent.
     */
    private ArrayList<CompoundButton> selectedCheckboxes = new ArrayList<>();
    /**
     * Set to the database count in initPhotosList, then adjusted by addPhoto and the detach
     * handler instead of being recounted.
     */
    int numPhotos = 0;

    boolean isImageFitToScreen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
            patientId = bundle.getInt("patient_id", 0);

        // current patient details
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        photos = databaseHelper.getPatientPhotos(patientId);
        // The returned patient is used without a null check, so patientId must name an existing
        // patient.
        Patient patient = databaseHelper.getPatient(patientId);
        databaseHelper.closeDB();

        // Patient Name
        ((TextView) getActivity().findViewById(R.id.tvPatientName)).setText(patient.getName());

        // Attach Photos
        initAttachBtn();

        // Listview
        initPhotosList();
        // Must run after initPhotosList, which sets numPhotos.
        initPhotosTitle();

        // Detach Button
        initDetachBtn();

        // Back to Patient Button
        initBackToPatientBtn();
    }

    private void initBackToPatientBtn() {
        LinearLayout btnLayout = getActivity().findViewById(R.id.backToPatientBtn);
        btnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the screen this fragment replaced on the back stack.
                getFragmentManager().popBackStackImmediate();
            }
        });
    }

    private void initDetachBtn() {
        LinearLayout btnLayout = getActivity().findViewById(R.id.detachPhotosBtn);
        btnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (CompoundButton checkbox : selectedCheckboxes) {
                    // The checkbox's direct parent must be the row whose id is the photo id, and
                    // that row's parent must be the list layout.
                    View parentItem = (View) checkbox.getParent();
                    int photoId = parentItem.getId();
                    LinearLayout grandParentItem = (LinearLayout) parentItem.getParent();
                    // For each photo, the row is removed from the screen first, then the photo is
                    // deleted from the database.
                    grandParentItem.removeView(parentItem);

                    // delete from DB id of removed item
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    databaseHelper.deletePhoto(photoId);
                    databaseHelper.closeDB();

                    // Decremented once per checked box, keeping the title count in step with the
                    // removed rows.
                    numPhotos--;
                }
                // removed items must not be processed again
                selectedCheckboxes.clear();
                Toast.makeText(getActivity(), R.string.photos_deleted, Toast.LENGTH_SHORT).show();
                initPhotosTitle();
            }
        });
    }

    private void initAttachBtn() {
        LinearLayout btnLayout = getActivity().findViewById(R.id.attachPhotosBtn);
        btnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external images content URI opens a gallery picker, which
                // returns a content URI.
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });
    }

    private void initPhotosTitle() {
        TextView photosTitle = getActivity().findViewById(R.id.tvPhotosTitle);
        // The count fills the placeholder in the photos string resource.
        photosTitle.setText(getString(R.string.photos, numPhotos));
    }

    private void initPhotosList() {
        // receive layout targeted
        photosLayout = getActivity().findViewById(R.id.photosLayout);
        if (photosLayout.getChildCount() > 0) { // if it was created before
            photosLayout.removeAllViews();
        }

        // fetch all photos from DB
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        photos = databaseHelper.getPatientPhotos(patientId);
        databaseHelper.closeDB();

        // show them!
        for (Photo photo : photos) {
            addCustomLayout(photo);
        }
        // Counts every photo returned by the database, including any whose row addCustomLayout did
        // not add.
        numPhotos = photos.size();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {

            // obtain real path of image file
            Uri selectedImage = data.getData();
            // The DATA column holds the file path. The photo is stored and later displayed by that
            // path, not by the content URI.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = columnIndex == -1 ? null : cursor.getString(columnIndex);
            cursor.close();

            // add to Database and ListView; a pick that is no local file has no path and adds nothing
            if (picturePath != null)
                addPhoto(picturePath);
        }
    }

    private void addPhoto(String picturePath) {
        // add to DB
        Photo photo = new Photo();
        photo.setSource(picturePath);
        photo.setPatientId(patientId);
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        // insertPhoto returns a long row id. It is narrowed to int because view ids are int, and
        // it becomes the new row's id.
        photo.setId((int) databaseHelper.insertPhoto(photo));
        databaseHelper.closeDB();
        // add to listview
        addCustomLayout(photo);

        // Incremented instead of recounted, then the title is refreshed.
        numPhotos++;
        initPhotosTitle();
    }

    /**
     * Builds a new bitmap that is mirrored left to right and turned 90 degrees when the source is
     * wider than it is tall. Because preScale comes after postRotate, the mirror is applied to the
     * pixels first and the rotation second. For example, an 800x600 source is mirrored, then
     * rotated into a 600x800 result. The true flag turns on filtering during resampling.
     */
    public static Bitmap flipImage(Bitmap src) {
        Matrix matrix = new Matrix();
        matrix.postRotate(fixOrientation(src));
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    private void addCustomLayout(Photo photo) {
        // find custom view
        LinearLayout customLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.photo_list_item, photosLayout, false);
        final TextView dateTv = customLayout.findViewById(R.id.tvDate);
        final ImageView imageView = customLayout.findViewById(R.id.imageView);
        EditText editOneLine = customLayout.findViewById(R.id.editText);
        final CheckBox checkBox = customLayout.findViewById(R.id.checkBox);

        // set values
        dateTv.setText(R.string.not_selected);
        final File file = new File(photo.getSource());
        // When the file is gone, the method returns before setting the id or adding the row, so no
        // row appears for that photo.
        if (!file.exists()) {
            // TODO: в случае отсутствия файла - как вариант подставлять заглушку
            return;
        }
        Date lastModDate = new Date(file.lastModified());
        // Formats the last-modified time as a two-digit day, the month abbreviation in UK English,
        // a four-digit year, and a 24-hour hour and minute, in the shape dd.Mon.yyyy HH:MM.
        String date = String.format(Locale.UK,"%1$td.%1$tb.%1$tY %1$tH:%1$tM", lastModDate);
        dateTv.setText(date);

        // Converts bytes to megabytes by dividing by 1024 twice: 2,621,440 bytes gives 2.5, shown
        // as "2.50".
        float fSize = (file.length() / 1024f) / 1024f;
        String fileSize = String.format(Locale.UK,"%.2f", fSize);
        // The checkbox label reads like "name.jpg (2.50 Mb)".
        String fileName = file.getName();
        checkBox.setText(fileName + " (" + fileSize + " Mb)");

        // Picasso decodes the image at 1024x768, cropped to fill, so the thumbnail is not full
        // resolution; tapping it opens the full file.
        Picasso.get()
                .load(new File(photo.getSource()))
                .resize(1024, 768)
                .centerCrop()
                .into(imageView);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Copied into a final local so the click listener can read it.
        final String source = photo.getSource();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OnePhotoActivity.class);
                intent.putExtra("source", source);
                startActivity(intent);
            }
        });

        editOneLine.setText(photo.getComments());
        // Saves on every focus change, both when the field gains focus and when it loses it. The
        // comment therefore reaches the database only when focus moves.
        editOneLine.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                View parent = (View) v.getParent();
                // Requires the EditText's direct parent to be the row that carries the photo id.
                int photoId = parent.getId();

                DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                databaseHelper.updatePhotoComment(photoId, ((TextView) v).getText().toString());
                databaseHelper.closeDB();
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking removes the view, so detach acts only on rows that are checked at
                // that moment.
                if (isChecked) selectedCheckboxes.add(buttonView);
                else selectedCheckboxes.remove(buttonView);
            }
        });

        // This photo id is what the comment and detach handlers read back from the row.
        customLayout.setId(photo.getId());

        // add to listview
        photosLayout.addView(customLayout);
    }

    private static int fixOrientation(Bitmap src) {
        // Returns 90 for landscape and 0 for portrait or square: 800x600 gives 90, while 600x800
        // and 600x600 give 0.
        if (src.getWidth() > src.getHeight()) return 90;
        else return 0;
    }

}
