/*
 * Shows the user's favorite stations, routes and trains as a sectioned list in a popup, with a
 * tablet and a phone layout. The fragment acts as the adapter's element factory, choosing a layout
 * and view holder class from each item's class and edit flag. FavoritesManager fills
 * mFavoritesList, the same list the adapter reads, and reports back through the listener
 * callbacks, which refresh the adapter. The modify button toggles a global edit mode in which rows
 * can be deleted or dragged within their own section, and leaving that mode saves through the
 * manager.
 */
package com.renvibex.androidapp.fragments.favorites;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.adapters.FavoritesAdapter;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.FavoritesListView;
import com.renvibex.androidapp.viewholders.favorites.FavoriteAddBtnStubViewHolder;
import com.renvibex.androidapp.viewholders.favorites.FavoriteEditorViewHolder;
import com.renvibex.androidapp.viewholders.favorites.FavoriteEmptyViewHolder;
import com.renvibex.androidapp.viewholders.favorites.FavoriteStaticStubViewHolder;
import com.renvibex.androidapp.viewholders.favorites.FavoriteViewHolder;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteAddBtnStub;
import com.renvibex.androidlib.model.favorites.FavoriteEmpty;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteStaticStub;
import com.renvibex.androidlib.model.favorites.FavoriteStation;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;

import java.util.ArrayList;

/**
 * Fragment for favorites.
 */
public class FavoritesFragment extends PopupFragment implements 
        FavoritesAdapter.ElementFactory<Favorite>, View.OnClickListener, 
        AdapterView.OnItemClickListener, FavoritesAdapter.ExpandCollapseEditMoveListener, 
        FavoritesManager.FavoritesManagerListener {

    private FavoritesListView mMenuListView;
    private FavoritesAdapter<Favorite> mAdapter;
    /**
     * Passed as the same instance to the adapter and to FavoritesManager.setupFavoriteList, so the
     * position arguments in the callbacks index into this list.
     */
    private ArrayList<Favorite> mFavoritesList = new ArrayList<Favorite>();
    private Button mModifyBtn;
    /**
     * True while the global edit mode started by the modify button is active; onClick flips it,
     * and onFavoritesFetched reads it.
     */
    private boolean mEditedFavorites = false;
    private View mView;

    /**
     * The tablet check only picks the layout, so both layouts must contain menuListView and
     * modifyBtn.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (UIUtils.isTablet(getActivity())) {
            this.mView = getActivity().getLayoutInflater().inflate(R.layout.fragment_favorites_tablet, container, false);
        } else {
            this.mView = getActivity().getLayoutInflater().inflate(R.layout.fragment_favorites, container, false);
        }

        mMenuListView = (FavoritesListView) mView.findViewById(R.id.menuListView);
        mMenuListView.setPinnedHeaderView(inflater.inflate(R.layout.include_favorite_section_header, mMenuListView, false));
        // Registered on every view creation, so the manager's callbacks reach this fragment even
        // when the view is rebuilt.
        FavoritesManager.getInstance().setFetchFavoriteListener(this);

        // The adapter and the first list load are created once; on later view creations the
        // existing adapter and list are reattached instead of being fetched again.
        if (mAdapter == null) {
            mAdapter = new FavoritesAdapter<Favorite>(getActivity().getApplicationContext(),
                    this, mFavoritesList);
            mAdapter.setExpandCollapseEditMoveListener(this);

            FavoritesManager.getInstance().setupFavoriteList(mFavoritesList);
        }

        mMenuListView.setOnScrollListener(mAdapter);
        mMenuListView.setAdapter(mAdapter);
        mMenuListView.setOnItemClickListener(this);

        mModifyBtn = (Button) mView.findViewById(R.id.modifyBtn);
        mModifyBtn.setOnClickListener(this);
        
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.favorite_consultation), mFavoriteRegion));
        
        return this.mView;
    }

    /**
     * Maps each row layout to a view type in 0..4; an unknown layout falls back to 0, the same
     * type as a normal favorite row.
     */
    @Override
    public int getLayoutType(final int layout) {
        int returnValue = 0;

        if (layout == R.layout.item_menu_favorite) {
            returnValue = 0;
        } else if (layout == R.layout.item_static_menu_element) {
            returnValue = 1;
        } else if (layout == R.layout.item_menu_edit) {
            returnValue = 2;
        } else if (layout == R.layout.item_menu_favorite_empty) {
            returnValue = 3;
        } else if (layout == R.layout.item_menu_section_btn) {
            returnValue = 4;
        }

        return returnValue;
    }

    /**
     * Reads the item by position rather than using infos; the stub and empty checks come before
     * the edit-mode check, so those rows keep their own layout even in edit mode.
     */
    @Override
    public int getLayoutId(final Context context, final int position,
            final Favorite infos) {
        Favorite fav = mFavoritesList.get(position);

        if (fav instanceof FavoriteAddBtnStub) {
            return R.layout.item_menu_section_btn;
        } else if (fav instanceof FavoriteStaticStub) {
            return R.layout.item_static_menu_element;
        } else if (fav instanceof FavoriteEmpty) {
            return R.layout.item_menu_favorite_empty;
        } else if (fav.isInEditMode()) {
            return R.layout.item_menu_edit;
        }

        return R.layout.item_menu_favorite;
    }

    /**
     * Only train, route and station favorites can switch to the editor holder; any other Favorite
     * subclass gets null.
     */
    @Override
    public Class<? extends AbstractViewHolder<Favorite>> getViewHolderClass(
            final Context context, final int position, final Favorite infos) {
        if ((infos instanceof FavoriteTrain) || (infos instanceof FavoriteRoute)
                || (infos instanceof FavoriteStation)) {

            if (infos.isInEditMode()) {
                return FavoriteEditorViewHolder.class;
            }

            return FavoriteViewHolder.class;
        } else if (infos instanceof FavoriteStaticStub) {
            return FavoriteStaticStubViewHolder.class;
        } else if (infos instanceof FavoriteAddBtnStub) {
            return FavoriteAddBtnStubViewHolder.class;
        } else if (infos instanceof FavoriteEmpty) {
            return FavoriteEmptyViewHolder.class;
        }

        return null;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // On a tablet the popup is closed before navigating.
        if (UIUtils.isTablet(getActivity())) {
            ((RootActivity) getActivity()).closePopup(view);
        }

        Favorite fav = mFavoritesList.get(position);

        if (fav instanceof FavoriteStation) {
            ((RootActivity) getActivity()).displayFavoriteStation((FavoriteStation) mFavoritesList
                    .get(position));
        } else if (fav instanceof FavoriteRoute) {
            ((RootActivity) getActivity()).displayFavoriteRoute((FavoriteRoute) mFavoritesList
                    .get(position));
        } else if (fav instanceof FavoriteTrain) {
            ((RootActivity) getActivity()).displayFavoriteTrain((FavoriteTrain) mFavoritesList
                    .get(position));
        } else if ((fav instanceof FavoriteEmpty)
                || (fav instanceof FavoriteAddBtnStub)) {
            // An empty placeholder or add button opens the search screen of its section's type, so
            // the user can add a favorite there; static stubs are ignored on click.
            switch (fav.getType()) {
                case STATION:
                    ((RootActivity) getActivity()).goToStations(null, null);

                    break;

                case ROUTE:
                    ((RootActivity) getActivity()).goToRoutes(null, null);

                    break;

                case TRAIN:
                    ((RootActivity) getActivity()).goToTrains(null, null, true);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stops any current drag without saving, then marks sections 0 to 2 as edited and flags their
     * items so getLayoutId returns the editor layout.
     */
    private void onEditModeRequested(final View v) {
        onEditModeFinished(v, false);

        // Station, route and train sections
        for (int i = 0; i < 3; i++) {
            mAdapter.clearEditedSections(i);
            setSectionInEditMode(i, true);
        }

        mModifyBtn.setText(getActivity().getString(R.string.button_modify_label_accept));
        mAdapter.notifyDataSetChanged();
        mMenuListView.requestLayout();
        
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.favorite_edition), this.mFavoriteRegion));
    }

    /**
     * Dragging is always stopped; the button label is reset and the favorites saved only when
     * shouldSave is true.
     */
    private void onEditModeFinished(final View headerView,
            final boolean shouldSave) {
        mMenuListView.UniversifiedStopDragging();

        if (shouldSave) {
            mModifyBtn.setText(getActivity().getString(R.string.button_modify_label));

            FavoritesManager.getInstance().saveFavorites();
        }
    }

    /**
     * Sections are matched by the ordinal of the item's type, so section 0 holds every item whose
     * type ordinal is 0.
     */
    private void setSectionInEditMode(final int section,
            final boolean isInEditMode) {
        for (int i = 0; i < mFavoritesList.size(); i++) {
            if (mFavoritesList.get(i).getType().ordinal() == section) {
                mFavoritesList.get(i).setIsInEditMode(isInEditMode);
            }
        }
    }

    /**
     * Ends editing of the section in the adapter, then asks the manager to rebuild the list, which
     * can then show the empty placeholder for that section.
     */
    private void resetOnLastFavoriteDeleted(final int sectionNumber) {
        onEditModeFinished(null, sectionNumber, false);
        mAdapter.UniversifiedStopEditingSection(sectionNumber);
        FavoritesManager.getInstance().setupFavoriteList(mFavoritesList);
    }

    @Override
    public void onDeleteFavorite(final int position) {
        AsyncGATracker.getInstance().trackEvent(getString(R.string.favorite_delete_category), getString(R.string.favorite_delete_value), "", 0);
        // The row is deleted first: a section's last deletion reloads the list from the database.
        Favorite favorite = mFavoritesList.remove(position);
        DatabaseHelper.deleteObject(favorite);
        // Section numbers passed here follow the same station 0, route 1, train 2 numbering used
        // by onEditModeRequested.
        switch (favorite.getType()) {
            case STATION:
                if (FavoriteStation.decreaseFavoriteNumber()) {
                    resetOnLastFavoriteDeleted(0);
                }

                break;

            case ROUTE:
                if (FavoriteRoute.decreaseFavoriteNumber()) {
                    resetOnLastFavoriteDeleted(1);
                }

                break;

            case TRAIN:
                if (FavoriteTrain.decreaseFavoriteNumber()) {
                    resetOnLastFavoriteDeleted(2);
                }

                break;

            default:
                break;
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Moving upward shifts the target down one, because the target row itself should be pushed
     * below the moved row; for example start 5 and end 3 inserts at 4.
     */
    @Override
    public void dropFavorite(final int startPosition, int endPosition) {
        if (startPosition > endPosition) {
            endPosition++;
        }

        // A drop that lands on position 1 from position 1 or 0 becomes index 0; for example start
        // 1 and end 0 is first raised to 1 and then set to 0.
        if ((startPosition == 1) && (endPosition == 1)) {
            endPosition = 0;
        }

        // Drops across a section boundary are ignored, so favorites never change type; within a
        // section the row is removed and reinserted, which shifts the rows between the two
        // positions by one.
        if (mAdapter.getSectionForPosition(startPosition) == mAdapter
                .getSectionForPosition(endPosition)) {
            mFavoritesList.add(endPosition,
                    mFavoritesList.remove(startPosition));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void dragFavorite(final int startPosition, final int currentPosition) {
    }

    @Override
    public void onFavoritesFetched() {
        // Items in a refilled list are flagged again for the section the adapter still edits, so
        // their rows keep the editor layout.
        if (mAdapter.getEditedSection() != null) {
            setSectionInEditMode(mAdapter.getEditedSection(), true);
        }

        mAdapter.notifyDataSetChanged();

        // With global edit mode active, onEditModeRequested runs again so every section returns to
        // edit mode after the reload.
        if (mEditedFavorites) {
            onEditModeRequested(mView);
        }
    }

    /**
     * Each add, delete or save rebuilds mFavoritesList through the manager, which later leads to
     * onFavoritesFetched refreshing the adapter.
     */
    @Override
    public void onFavoriteAdded() {
        FavoritesManager.getInstance().setupFavoriteList(mFavoritesList);
    }

    @Override
    public void onFavoriteDeleted() {
        FavoritesManager.getInstance().setupFavoriteList(mFavoritesList);
    }

    @Override
    public void onFavoritesSaved() {
        // Edited sections are cleared before the reload, so onFavoritesFetched does not put a
        // section back into edit mode.
        mAdapter.clearEditedSections();
        FavoritesManager.getInstance().setupFavoriteList(mFavoritesList);
    }

    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }

    /**
     * Guarded because the list view exists only after onCreateView.
     */
    public void scrollMenuToTop() {
        if (mMenuListView != null) {
            mMenuListView.setSelection(0);
        }
    }

    @Override
    public void onRefresh(final boolean fromPullTorefresh) {
    }

    @Override
    public void onEditModeRequested(final View headerView, final int section) {
    }

    @Override
    public void onEditModeFinished(final View headerView,
            final int section,
            final boolean shouldSave) {
    }

    /**
     * The first click enters edit mode and records a tracking event; the next click leaves it and
     * saves.
     */
    @Override
    public void onClick(final View v) {
        if (mEditedFavorites) {
            mEditedFavorites = false;
            onEditModeFinished(v, true);
        } else {
            mEditedFavorites = true;
            onEditModeRequested(v);
            AsyncGATracker.getInstance().trackEvent(getString(R.string.favorite_edition_category), getString(R.string.favorite_edition_value), "", 0);
        }
    }
}
