/*
 * Lets the user pick, create, rename, load and delete named profiles stored in one JSON object.
 * That object's "items" array holds one object per profile, each with a name and a generated id,
 * and its "last" key holds the id of the profile last saved or kept after a delete. The caller
 * must call initProfileFragment before the dialog is shown; onResume then fills the spinner from
 * the array and preselects the entry whose id matches "last". Spinner positions are used directly
 * as indexes into the items array, and mSelectedProfile decides which entry the Save, Load and
 * Delete buttons act on. Each change is reported through a ProfileOperation callback, which
 * showProfilesDialog wires to a ProfilesHelper so the whole group is written back or the loaded
 * entry is handed to the caller.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.helper.ProfilesHelper;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilesDialog extends DslrFragmentBase {
    public static final String PROFILE_ID_PROPERTY = "id";

    /**
     * Key on the root object that holds the id of the profile to preselect the next time the
     * dialog opens.
     */
    public static final String PROFILE_LAST_PROPERTY = "last";
    public static final String PROFILE_ITEMS_PROPERTY = "items";
    public static final String PROFILE_NAME_PROPERTY = "name";
    private static final String TAG = "ProfilesFragment";
    private String mTitle = "Profiles";

    private Spinner mProfileSpinner;
    private Button mBtnProfileDelete;
    private Button mBtnProfileLoad;
    private Button mBtnProfileNameCancel;
    private Button mBtnProfileNameSave;
    private Button mBtnProfileNew;
    private Button mBtnProfileSave;
    private LinearLayout mProfileListLayout;
    private EditText mProfileNameEdit;
    private LinearLayout mProfileNameLayout;
    /**
     * Spinner position of the chosen profile, or -1 when nothing is selected; -1 disables Delete,
     * Save and Load.
     */
    private int mSelectedProfile = -1;

    /**
     * Root object passed in by the caller and changed in place, so the caller's reference sees
     * every edit made here.
     */
    private JSONObject mProfileObject;
    private JSONArray mProfilesArray;
    private ArrayList<String> mProfileNames;
    private ArrayAdapter<String> mProfilesAdapter;

    private ProfileOperation mProfileOperationListener = null;
    /**
     * Set by the New and Save buttons and read by the name-save handler to choose between
     * appending a profile and renaming one.
     */
    private boolean mIsNewProfile = false;

    public void initProfileFragment(JSONObject profile, String title, ProfileOperation profileOperation) {
        this.mTitle = title;
        this.mProfileObject = profile;
        try {
            // With no items array, a new one is attached to the root so that profiles added later
            // end up inside the object the caller persists.
            if (profile.has(PROFILE_ITEMS_PROPERTY)) {
                this.mProfilesArray = profile.getJSONArray(PROFILE_ITEMS_PROPERTY);
            } else {
                this.mProfilesArray = new JSONArray();
                this.mProfileObject.put(PROFILE_ITEMS_PROPERTY, this.mProfilesArray);
            }
        } catch (JSONException e) {
        }
        this.mProfileOperationListener = profileOperation;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_profiles, null);
        this.mProfileListLayout = (LinearLayout) view.findViewById(R.id.layout_profile_list);
        this.mProfileNameLayout = (LinearLayout) view.findViewById(R.id.layout_profile_name);
        this.mProfileNameEdit = (EditText) view.findViewById(R.id.edit_profile_name);

        this.mProfileSpinner = (Spinner) view.findViewById(R.id.spinner_profiles);
        this.mProfileNames = new ArrayList<String>();
        this.mProfilesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, this.mProfileNames);
        this.mProfilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mProfileSpinner.setAdapter(this.mProfilesAdapter);
        this.mProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Keeps the selected index in step with the spinner so the buttons always act on
                // the visible choice.
                mSelectedProfile = pos;
                updateButtonEnabled();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mSelectedProfile = -1;
                updateButtonEnabled();
            }
        });
        this.mBtnProfileNameCancel = (Button) view.findViewById(R.id.btn_profile_name_cancel);
        this.mBtnProfileNameCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideProfileNameLayout(false);
            }
        });
        this.mBtnProfileNameSave = (Button) view.findViewById(R.id.btn_profile_name_save);
        this.mBtnProfileNameSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String profileName = mProfileNameEdit.getText().toString();
                // An empty name does nothing, and the name panel stays open.
                if (!profileName.isEmpty()) {
                    try {
                        JSONObject obj;

                        // A new profile is appended to both the name list and the array with a
                        // random UUID id, so it lands at the last index; with three profiles, the
                        // new one gets index 3.
                        if (mIsNewProfile) {
                            mProfileNames.add(profileName);
                            obj = new JSONObject();
                            obj.put(PROFILE_NAME_PROPERTY, profileName);
                            obj.put(PROFILE_ID_PROPERTY, UUID.randomUUID().toString());
                            mProfilesArray.put(obj);
                            mSelectedProfile = mProfileNames.size() - 1;
                        } else {
                            // A rename edits the existing entry in place at the selected index,
                            // keeping its id.
                            obj = mProfilesArray.getJSONObject(mSelectedProfile);
                            obj.put(PROFILE_NAME_PROPERTY, profileName);
                            mProfileNames.set(mSelectedProfile, profileName);
                        }
                        // Records the saved profile's id so it is preselected the next time the
                        // dialog opens.
                        mProfileObject.put(PROFILE_LAST_PROPERTY, obj.getString(PROFILE_ID_PROPERTY));

                        if (mProfileOperationListener != null)
                            mProfileOperationListener.onProfileOperation(mIsNewProfile ? ProfileOperationMode.New : ProfileOperationMode.Save, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The adapter is refreshed before setSelection so that a newly appended
                    // position already exists in the spinner.
                    mProfilesAdapter.notifyDataSetChanged();
                    mProfileSpinner.setSelection(mSelectedProfile);
                    showHideProfileNameLayout(false);
                }
            }
        });
        this.mBtnProfileNew = (Button) view.findViewById(R.id.btn_profile_new);
        this.mBtnProfileNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsNewProfile = true;
                showHideProfileNameLayout(true);
                mProfileNameEdit.setText("");
            }
        });
        this.mBtnProfileSave = (Button) view.findViewById(R.id.btn_profile_save);
        this.mBtnProfileSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsNewProfile = false;
                showHideProfileNameLayout(true);
                // Fills the editor with the current name of the selected profile so the user can
                // edit it.
                mProfileNameEdit.setText(mProfileNames.get(mSelectedProfile));
            }
        });
        this.mBtnProfileLoad = (Button) view.findViewById(R.id.btn_profile_load);
        this.mBtnProfileLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // dismiss only runs after the entry was read without an exception, so a failed
                    // read leaves the dialog open.
                    JSONObject obj = mProfilesArray.getJSONObject(mSelectedProfile);

                    if (obj != null && mProfileOperationListener != null) {
                        mProfileOperationListener.onProfileOperation(ProfileOperationMode.Load, obj);
                    }

                    ProfilesDialog.this.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        this.mBtnProfileDelete = (Button) view.findViewById(R.id.btn_profile_delete);
        this.mBtnProfileDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProfileNames.remove(mSelectedProfile);
                try {
                    // Builds a new array holding every entry except the selected one, then stores
                    // it both on the root and in the field so the two stay the same object.
                    JSONArray arr = new JSONArray();
                    for (int i = 0; i < mProfilesArray.length(); i++) {
                        if (mSelectedProfile != i)
                            arr.put(mProfilesArray.get(i));
                    }
                    mProfileObject.put(PROFILE_ITEMS_PROPERTY, arr);
                    mProfilesArray = arr;
                    // Keeps the index in range after removal: with three profiles, deleting index
                    // 2 leaves two, so the selection moves to 1; deleting the only profile gives
                    // -1.
                    if (mSelectedProfile > mProfileNames.size() - 1)
                        mSelectedProfile = mProfileNames.size() - 1;
                    // "last" now points at the profile that ends up selected, or is removed when
                    // no profiles remain.
                    if (mProfilesArray.length() > 0)
                        mProfileObject.put(PROFILE_LAST_PROPERTY, mProfilesArray.getJSONObject(mSelectedProfile).get(PROFILE_ID_PROPERTY));
                    else
                        mProfileObject.remove(PROFILE_LAST_PROPERTY);

                    if (mProfileOperationListener != null)
                        mProfileOperationListener.onProfileOperation(ProfileOperationMode.Delete, mProfileObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mProfilesAdapter.notifyDataSetChanged();
                mProfileSpinner.setSelection(mSelectedProfile);
            }
        });

        CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
        customBuilder.setTitle(this.mTitle)
                .setContentView(view);

        return customBuilder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the window's default background behind the dialog content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs with mSelectedProfile still -1 on first display, so the selection-dependent buttons
        // start disabled.
        updateButtonEnabled();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog the system made anew, after its process was restored, was handed no profiles
        if (this.mProfileObject == null) {
            dismiss();
            return;
        }
        // Rebuilds the spinner from the profile array each time the dialog resumes.
        this.initFragment();
    }

    private void showHideProfileNameLayout(boolean show) {
        // Shows exactly one of the two panels: the name editor, or the list with its buttons.
        mProfileNameLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mProfileListLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void updateButtonEnabled() {
        this.mBtnProfileDelete.setEnabled(this.mSelectedProfile != -1);
        this.mBtnProfileSave.setEnabled(this.mSelectedProfile != -1);
        this.mBtnProfileLoad.setEnabled(this.mSelectedProfile != -1);
    }

    /**
     * These camera and service hooks are required by the base class but have no effect in this
     * dialog.
     */
    @Override
    protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
    }

    @Override
    protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
    }

    @Override
    protected void onPtpPropertyChanged(PtpProperty property) {
    }

    @Override
    public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
        // Returning false leaves key events unconsumed, so they pass on to other handlers.
        return false;
    }

    @Override
    public boolean handleKeyDownEvent(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean handleKeyLongPressEvent(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Rebuilds the spinner names from the array and finds the index of the entry whose id equals
     * "last"; for example, with ids a and b and "last" set to b, entry 1 is selected.
     */
    protected void initFragment() {
        try {
            String id = "";
            int lastItem = -1;
            if (this.mProfileObject.has(PROFILE_LAST_PROPERTY))
                id = this.mProfileObject.getString(PROFILE_LAST_PROPERTY);
            // Cleared first so that repeated resumes don't add the names again.
            this.mProfileNames.clear();
            for (int i = 0; i < this.mProfilesArray.length(); i++) {
                JSONObject obj = this.mProfilesArray.getJSONObject(i);
                if (obj.has(PROFILE_NAME_PROPERTY))
                    this.mProfileNames.add(obj.getString(PROFILE_NAME_PROPERTY));

                if (obj.has(PROFILE_ID_PROPERTY) && obj.getString(PROFILE_ID_PROPERTY).equals(id))
                    lastItem = i;
            }
            this.mProfilesAdapter.notifyDataSetChanged();
            if (lastItem != -1) {
                this.mProfileSpinner.setSelection(lastItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface ProfileOperation {
        /**
         * For New, Save and Load, obj is the profile entry; for Delete, it is the root object.
         */
        void onProfileOperation(ProfileOperationMode mode, JSONObject obj);

    }

    public enum ProfileOperationMode {
        New,
        Save,
        Load,
        Delete
    }

    public static void showProfilesDialog(FragmentManager fragmentManager, final ProfilesHelper profilesHelper, final String profileGroup, String title, final ProfilesHelper.ProfileHelperOperation profileOperation) {
        // The loaded group is captured by the callback below, so saveProfiles writes back the same
        // object that the dialog changes.
        final JSONObject profile = profilesHelper.loadProfiles(profileGroup);
        ProfilesDialog frg = new ProfilesDialog();
        frg.initProfileFragment(profile, title, new ProfileOperation() {
            @Override
            public void onProfileOperation(ProfileOperationMode mode, JSONObject obj) {
                switch (mode) {
                    case New:
                    case Save:
                        if(profileOperation!=null)
                            profileOperation.onProfileSave(obj);
                        // Runs after onProfileSave, and obj sits inside the saved group, so
                        // anything the callback writes into obj is persisted with it.
                        profilesHelper.saveProfiles(profileGroup, profile);
                        break;
                    case Load:
                        if(profileOperation!=null)
                            profileOperation.onProfileLoad(obj);
                        break;
                    case Delete:
                        // The helper is told nothing about a delete; only the updated group is
                        // saved.
                        profilesHelper.saveProfiles(profileGroup, profile);
                        break;
                }
                // Logs the whole group after every operation.
                Log.d(TAG, profile.toString());
            }
        });
        FragmentTransaction ft = fragmentManager.beginTransaction();
        frg.show(ft, "profiles");
    }
}
