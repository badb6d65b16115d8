/*
 * Shows the data-migration screen by reusing the fragment_info layout with fixed migration texts
 * and icons. The download button is hidden, so in practice only close and migrate are reachable.
 * The region arrives through createArguments and is kept for the download hand-off. The migrate
 * button starts the MigrationHelper created in onCreate with the host activity. Close finishes the
 * whole host activity.
 */
package com.renvibex.androidapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.helpers.MigrationHelper;
import com.renvibex.androidapp.util.DecommissionUtils;
import com.renvibex.androidlib.model.Region;

public class MigrationFragment extends Fragment implements View.OnClickListener {
  private static final String KEY_REGION = "region";
  private ImageView mIcon;
  private TextView mTitle;
  private ImageView mAction;
  private TextView mDescription;
  private View mDownload;
  private View mMigrate;
  private Region mRegion;
  private MigrationHelper mHelper;

  /**
   * Produces the bundle that InfoFragment.migrate attaches as the extras of the MigrationActivity
   * intent; a null region reads back as null.
   */
  public static Bundle createArguments(@Nullable Region region) {
    Bundle args = new Bundle();
    args.putParcelable(KEY_REGION, region);
    return args;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments is not null-checked, so the fragment needs a bundle, normally from
    // createArguments.
    mRegion = getArguments().getParcelable(KEY_REGION);
    // The helper is bound to the activity the fragment is attached to at creation.
    mHelper = new MigrationHelper(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Same layout as InfoFragment; onActivityCreated overwrites its texts and icons with migration
    // content.
    return inflater.inflate(R.layout.fragment_info, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mIcon = (ImageView) view.findViewById(R.id.info_icon);
    mTitle = (TextView) view.findViewById(R.id.info_title);
    mAction = (ImageView) view.findViewById(R.id.info_action);
    mDescription = (TextView) view.findViewById(R.id.info_description);
    mDownload = view.findViewById(R.id.info_download);
    mMigrate = view.findViewById(R.id.info_migrate);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mIcon.setImageResource(R.drawable.ic_migration);
    mTitle.setText(R.string.info_data_migration);
    mAction.setImageResource(R.drawable.ic_close);
    mDescription.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_migration_big, 0, 0);
    mDescription.setText(R.string.info_data_migration_description);
    mAction.setOnClickListener(this);
    mDownload.setOnClickListener(this);
    mMigrate.setOnClickListener(this);
    // The download button still gets a listener but is hidden, so its branch in onClick is not
    // reached through the UI.
    mDownload.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v) {
    if (v == mAction) {
      getActivity().finish();
    } else if (v == mDownload) {
      // Unlike InfoFragment, the store flag is fixed to false here.
      DecommissionUtils.launchSncfApp(getActivity(), false, mRegion);
    } else if (v == mMigrate) {
      // Starting migration is delegated entirely to MigrationHelper.
      mHelper.start();
    }
  }
}
