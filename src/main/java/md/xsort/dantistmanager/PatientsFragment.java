/*
 * Lists patients with live search and sorting by name or date, and lets the user add a patient or
 * import one from a zip file. The search text and the sort choice are kept in fields, and every
 * change to either reloads the whole list through initPatients, which clears and rebuilds the row
 * views. Each row's view id is the patient id. The row click listener passes that id as the
 * "patient_id" argument to AddPatientFragment, the same fragment the add button opens with no
 * arguments. Imports come back through onActivityResult and reload the list on success.
 */
package md.xsort.dantistmanager;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import helpers.DatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;

import models.Patient;

import views.AddButtonView;

public class PatientsFragment extends Fragment {

    /**
     * Request code matched in onActivityResult to recognise the zip picker's result.
     */
    private static int RESULT_LOAD_FILE = 1;

    /**
     * The by-name button sets 0 and the by-date button sets 1; the value is passed as-is to
     * DatabaseHelper.getAllPatients.
     */
    private int sorting = 0;
    /**
     * Empty until the user types; passed together with sorting on every reload.
     */
    private String search = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patients, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the listeners are attached, so the first load uses the defaults: sorting 0
        // and an empty search.
        initPatients();
        initSearchPatients();
        initSortButtons();
        initAddPatient();
        initImportNewPatient();
    }

    private void initSearchPatients() {
        EditText editSearchPatients = getActivity().findViewById(R.id.editSearchPatient);
        editSearchPatients.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every edit, so each keystroke runs a database query and rebuilds all
                // rows.
                search = s.toString();
                initPatients();
            }
        });
    }

    private void initImportNewPatient() {
        AddButtonView addPatientBtn = getActivity().findViewById(R.id.importNewPatientBtn);
        addPatientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Targets any app that can supply content of type application/zip; the chooser
                // lets the user pick which app.
                Intent photoPickerIntent = new Intent()
                        .setType("application/zip")
                        .setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.select_file)), RESULT_LOAD_FILE);
            }
        });
    }

    private void initAddPatient() {
        AddButtonView addPatientBtn = getActivity().findViewById(R.id.addPatientBtn);
        addPatientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment addPatientFragment = new AddPatientFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, addPatientFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    private void initSortButtons() {
        final Button byNameBtn = getActivity().findViewById(R.id.byNameBtn);
        final Button byDateBtn = getActivity().findViewById(R.id.byDateBtn);
        byNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sorting = 0;
                // Shows the active sort button in the accent colour and dims the other, then
                // reloads the list in the new order.
                byNameBtn.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                byDateBtn.setTextColor(getActivity().getResources().getColor(R.color.removal));
                initPatients();
            }
        });
        byDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sorting = 1;
                byNameBtn.setTextColor(getActivity().getResources().getColor(R.color.removal));
                byDateBtn.setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                initPatients();
            }
        });

    }

    /**
     * Relies on the row id set in addCustomLayout being the patient id.
     */
    View.OnClickListener onPatientClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int clickedPatientId = v.getId();
            AddPatientFragment addPatientFragment = new AddPatientFragment();
            Bundle args = new Bundle();
            // The id travels under the "patient_id" key. The add-patient button opens the same
            // fragment with no arguments set.
            args.putInt("patient_id", clickedPatientId);
            addPatientFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, addPatientFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };


    private void initPatients() {
        // 1. receive Patients
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        // Sorting and filtering are applied by DatabaseHelper; rows are added in the order
        // returned.
        ArrayList<Patient> patients = databaseHelper.getAllPatients(sorting, search);
        databaseHelper.closeDB();

        // 2. receive layout targeted
        LinearLayout layout = getActivity().findViewById(R.id.patientsLayout);
        // Clearing first keeps a reload from appending a second copy of the rows under the old
        // ones.
        if (layout.getChildCount() > 0) { // if it was created before
            layout.removeAllViews();
        }

        // 3. display patients
        for (Patient patient : patients) {
            addCustomLayout(patient, layout);
        }
    }

    private void addCustomLayout(Patient patient, LinearLayout layout) {
        // find custom view
        LinearLayout customLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.patient_list_item, layout, false);

        TextView tvPatient = customLayout.findViewById(R.id.tvPatient);
        TextView tvDate = customLayout.findViewById(R.id.tvDate);
        ImageView arrowImageView = customLayout.findViewById(R.id.imageView);

        // set values
        arrowImageView.setImageResource(R.mipmap.right_arrow);
        tvPatient.setText(patient.getName());
        tvDate.setText(patient.getFormattedDate());
        // The patient id becomes the row's view id, which onPatientClickListener reads back.
        customLayout.setId(patient.getId());

        // add listener
        customLayout.setOnClickListener(onPatientClickListener);

        // add to listview
        layout.addView(customLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks, other request codes and results that carry no intent.
        if (requestCode == RESULT_LOAD_FILE && resultCode == Activity.RESULT_OK && null != data) {
            // selects one zip file from device memory
            Uri zipUri = data.getData();

            // trying to import new patient
            try {
                // Reads the zip behind the content URI. On IOException its message is shown in a
                // toast and the list is left as it was.
                ExportImportPatient.importPatient(getActivity(), zipUri);
                Toast.makeText(getActivity(), getString(R.string.import_success), Toast.LENGTH_SHORT).show();
                // Reloads so the imported patient appears under the current search and sort.
                initPatients();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
