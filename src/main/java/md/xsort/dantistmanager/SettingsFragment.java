/*
 * Shows the settings layout and wires its export button. A tap makes the dentist folder through
 * MainActivity.mkFolder, runs ExportImportPatient.exportToExcel and shows the returned path in a
 * long toast.
 */
package md.xsort.dantistmanager;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

/**
 * The Settings tab: exports every task to an .xls file in Downloads/dentist/.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initExportToExcelBtn();
    }

    private void initExportToExcelBtn() {
        // The button is looked up through the activity rather than through the view inflated in
        // onCreateView.
        Button exportToExcelBtn = getActivity().findViewById(R.id.exportToExcelBtn);
        exportToExcelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder is created before the export runs.
                MainActivity.mkFolder(ExportImportPatient.DENTIST_FOLDER, getActivity());

                String path = ExportImportPatient.exportToExcel(getActivity());

                // The saved_to string formats the returned path into the toast text.
                Toast.makeText(getActivity(), getString(R.string.saved_to, path), Toast.LENGTH_LONG).show();
            }
        });
    }
}
