/*
 * Shows an information screen whose title, description, close icon and migrate button visibility,
 * store flag and region all come from the bundle built by createArguments. onCreate keeps the
 * store flag and region, onViewCreated looks up the views, and onActivityCreated fills them and
 * registers this fragment as the single click listener. Close finishes the host activity. Download
 * hands off to DecommissionUtils. Migrate opens MigrationActivity, passing the region on through
 * MigrationFragment's own argument bundle.
 */
package com.renvibex.androidapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.MigrationActivity;
import com.renvibex.androidapp.util.DecommissionUtils;
import com.renvibex.androidlib.model.Region;

public class InfoFragment extends Fragment implements View.OnClickListener {
  private static final String KEY_TITLE = "title";
  private static final String KEY_DESCRIPTION = "description";
  private static final String KEY_STORE = "store";
  private static final String KEY_SHOW_CLOSE = "show_close";
  private static final String KEY_SHOW_MIGRATE = "show_migrate";
  private static final String KEY_REGION = "region";
  private TextView mTitle;
  private ImageView mAction;
  private TextView mDescription;
  private View mDownload;
  private View mMigrate;
  private boolean mStore;
  private Region mRegion;

  /**
   * Builds the argument bundle that onCreate and onActivityCreated read back under the same keys;
   * a null region is stored as is and read back as null.
   */
  public static Bundle createArguments(String title, String description, boolean showClose, boolean showMigrate,
                                       boolean store, @Nullable Region region) {
    Bundle args = new Bundle();
    args.putString(KEY_TITLE, title);
    args.putString(KEY_DESCRIPTION, description);
    args.putBoolean(KEY_SHOW_CLOSE, showClose);
    args.putBoolean(KEY_SHOW_MIGRATE, showMigrate);
    args.putBoolean(KEY_STORE, store);
    args.putParcelable(KEY_REGION, region);
    return args;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // getArguments is not null-checked, so the fragment must be given a bundle, normally one from
    // createArguments.
    mStore = args.getBoolean(KEY_STORE);
    mRegion = args.getParcelable(KEY_REGION);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_info, container, false);
  }

  /**
   * Views are looked up here because onActivityCreated, which runs later, needs them already
   * bound.
   */
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mTitle = (TextView) view.findViewById(R.id.info_title);
    mAction = (ImageView) view.findViewById(R.id.info_action);
    mDescription = (TextView) view.findViewById(R.id.info_description);
    mDownload = view.findViewById(R.id.info_download);
    mMigrate = view.findViewById(R.id.info_migrate);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle args = getArguments();
    mTitle.setText(args.getString(KEY_TITLE));
    mDescription.setText(args.getString(KEY_DESCRIPTION));
    // The close icon appears only when show_close was true; otherwise it is GONE and cannot be
    // clicked.
    mAction.setVisibility(args.getBoolean(KEY_SHOW_CLOSE) ? View.VISIBLE : View.GONE);
    mAction.setImageResource(R.drawable.ic_close);
    mAction.setOnClickListener(this);
    mDownload.setOnClickListener(this);
    mMigrate.setOnClickListener(this);
    mMigrate.setVisibility(args.getBoolean(KEY_SHOW_MIGRATE) ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onClick(View v) {
    // All three views share this listener, so the clicked view is matched by identity against the
    // stored references.
    if (v == mAction) {
      // Closing ends the whole host activity, not just this fragment.
      getActivity().finish();
    } else if (v == mDownload) {
      // Passes the store flag and region unchanged from the arguments.
      DecommissionUtils.launchSncfApp(getActivity(), mStore, mRegion);
    } else if (v == mMigrate) {
      migrate();
    }
  }

  /**
   * The region goes through MigrationFragment.createArguments, so MigrationFragment can read it
   * back with its own key.
   */
  private void migrate() {
    Intent intent = new Intent(getActivity(), MigrationActivity.class);
    intent.putExtras(MigrationFragment.createArguments(mRegion));
    startActivity(intent);
  }
}
