package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.ApplicationTER;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.PinnedHeaderListView;
import com.renvibex.androidapp.viewholders.favorites.FavoriteEditorViewHolder;
import com.renvibex.androidapp.viewholders.favorites.FavoriteViewHolder;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteStaticStub;
import com.renvibex.androidlib.model.favorites.FavoriteStation;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handle the List data essentially for Favorites and highlight section headers
 *
 * @param <TBOItem>
 */
public class HeterogeneouslyPinnedListAdapter<TBOItem>
        extends EfficientListAdapter<TBOItem>
        implements
        SectionIndexer,
        AbsListView.OnScrollListener,
        PinnedHeaderListView.PinnedHeaderAdapter,
        View.OnClickListener {

    private static final String TAG = "HeterogeneousListAdapter";
    /**
     * This factory allow getting from TBOItems : <br/>
     * <li>View layout id : each TBOItem is associated with the correct layout view</li>
     * <li>Layout type : used to select the correct view type in the set of view type for this list</li>
     * <li>viewHolder class used to inject proper data in the view</li>
     */
    protected ElementFactory<TBOItem> mElementFactory;
    /**
     * List of fixed section starts.<br/>
     * has a size of how many sections the list has
     */
    private int[] mSectionsStarts = new int[4];
    /**
     * Background and text colors of different sections headers
     */
    private int mPinnedHeaderBackgroundColor;
    private int mPinnedHeaderTextColor;
    private WeakReference<ExpandCollapseEditMoveListener> mListener;
    private List<Favorite> mFavoritesList;

    /**
     * List of sections currently edited
     */
    private List<Integer> mCurrentlyEditedSections = new ArrayList<Integer>();

    /**
     * Creates the adapter with a ElementFactory
     *
     * @param context        The android context
     * @param elementFactory the {@link ElementFactory} providing Elements depending on items
     * @param elements       the list of elements
     */
    public HeterogeneouslyPinnedListAdapter(Context context, ElementFactory<TBOItem> elementFactory,
                                            List<TBOItem> elements) {
        // We pass a zero as we don't use a elementResLayout, we use the Element factory
        super(context, 0, null, elements);
        mElementFactory = elementFactory;
        // The elements must be Favorite instances. findSections and getSectionForPosition cast
        // every item to Favorite, and addStaticFavorites appends through this reference.
        mFavoritesList = (List<Favorite>) elements;

    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters using
     * getLayoutParams(int) on the newly created View. If the View is created manually, you should
     * setup LayoutParams explicitly. In both cases, for performance reasons, we can also choose to
     * ignore the layout parameters provided by the parent by passing false to
     * LayoutInflater.inflate.
     * <p/>
     * call children's {@link EfficientListAdapter#getView(int, View, ViewGroup)}
     *
     * @param position    The position of the item within the adapter's data set of the item whose
     *                    view we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TBOItem element = getItem(position);
        // We use the ElementFactory to get needed data
        int elementResLayoutId = mElementFactory.getLayoutId(getContext(), position,
                element);
        Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass = mElementFactory.getViewHolderClass(
                getContext(), position, element);
        // Use the EfficientListAdapter to get correct view
        View view = computeView(position, convertView, parent, elementResLayoutId,
                viewHolderClass);
        // Override it for headers

        bindSectionHeader(view, position);

        // Hook to dynamically change the view depending on its content
        onRequestView(position, view, parent);

        return view;
    }

    /**
     * Same as {@link EfficientListAdapter#computeView(int, View, ViewGroup, int, Class)} but with a
     * TBOItem element in addition that is given to
     * {@link AbstractViewHolder#setContent(android.content.res.Resources, int, Object)} (still read
     * the viewCache.getHolder().setContent() for init each displayed object)
     *
     * @param position           The position of the item within the adapter's data set of the item whose
     *                           view we want.
     * @param convertView        The old view to reuse, if possible. Note: You should check that this view
     *                           is non-null and of an appropriate type before using. If it is not possible to convert
     *                           this view to display the correct data, this method can create a new view.
     * @param parent             The parent that this view will eventually be attached to
     * @param layoutId           the layout id used to inflate the view
     * @param viewHolderClass    the viewHolder to use to populate the view
     * @param displayableElement the element to display, the viewHolder will read content for display in
     *                           this object
     * @return The view for position with updated content
     */
    @SuppressWarnings("unchecked")
    @Override
    protected View computeView(int position, View convertView, ViewGroup parent, int layoutId,
                               Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass, TBOItem displayableElement) {
        View view = null;
        // A recycled view already carries a matching layout and holder in its tag, because
        // getItemViewType keys recycling on the layout.
        if (convertView != null) {
            view = convertView;
        }
        AbstractViewHolder<TBOItem> viewHolder;
        // If no cache or new type
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // In case, we do not have analyze yet the xml using the custom
            // inflater factory
            if (mInflater.getFactory() == null) {
                ((ApplicationTER) getContext()).setLayoutFactory(mInflater);
            }
            view = mInflater.inflate(layoutId, parent, false);

            // Create the new holder for the new type
            try {
                // The holder class needs an accessible no-argument constructor. Reflection
                // failures are rethrown unchecked.
                viewHolder = viewHolderClass.newInstance();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            }
            // populate with new view
            viewHolder.setRootView(view);
            // Set the holder to the view
            view.setTag(viewHolder);

        } else {
            viewHolder = (AbstractViewHolder<TBOItem>) view.getTag();
        }
        viewHolder.setContent(getContext().getResources(), position, displayableElement);

        // We optionally add a click listener
        if (viewHolderClass.equals(FavoriteViewHolder.class) || viewHolderClass
                .equals(FavoriteEditorViewHolder.class)) {
            View delete = view.findViewById(R.id.deleteButton);
            if (delete != null) {
                delete.setOnClickListener(this);
                delete.setTag(R.string.item_tag, position);
            }
        }

        return view;
    }

    /**
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // For configuration : 7
        return 7;
    }

    /**
     * @param position Position in list
     * @return Type of view at given position
     * @see android.widget.BaseAdapter#getItemViewType(int) This view type is determined by the
     * dynamic element factory
     */
    @Override
    public int getItemViewType(int position) {
        // The view type comes from the same layout id that getView inflates, so a recycled view
        // always matches its row.
        TBOItem element = getItem(position);
        return mElementFactory.getLayoutType(mElementFactory.getLayoutId(getContext(), position,
                element));
    }

    /**
     * Shows or hides the section header depending on the item position specified
     *
     * @param itemView Current view being configured
     * @param position Position of the current item to configure
     */
    private void bindSectionHeader(View itemView, int position) {
        // The inline header shows only on the first row of its section. For example, with starts
        // {0, 3, 5, 6}, position 3 shows it and position 4 hides it.
        View headerView = itemView.findViewById(R.id.headerView);
        if (headerView != null) {
            int section = getSectionForPosition(position);
            if (getPositionForSection(section) == position) {
                headerView.setVisibility(View.VISIBLE);
            } else {
                headerView.setVisibility(View.GONE);
            }
        }
    }

    // PINNED HEADERS METHODS

    @Override
    public int getPinnedHeaderState(int position) {
        // 0: gone, 1: visible, 2: pushed up
        if (getCount() == 0 || position < 0) {
            return 0;
        }

        // The header should get pushed up if the top item shown
        // is the last item in a section for a particular letter.
        int section = getSectionForPosition(position);
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }

        return 1;
    }

    @Override
    public void configurePinnedHeader(View v, int position, int alpha) {
        int section = getSectionForPosition(position);
        TextView favoriteSectionTitleTextView = (TextView) v
                .findViewById(R.id.favoriteSectionTitleTextView);
        v.setVisibility(View.VISIBLE);
        switch (section) {
            case 0:
                // The count suffix is appended only when the count is non-zero. The whole string
                // is parsed as HTML.
                if (FavoriteStation.getFavoriteStationCount() == 0) {
                    favoriteSectionTitleTextView.setText(Html
                            .fromHtml(getContext().getString(R.string.favorite_station_title)));
                } else {
                    favoriteSectionTitleTextView.setText(Html
                            .fromHtml(getContext().getString(R.string.favorite_station_title)
                                    + String.format(
                                    getContext().getString(R.string.favorite_number),
                                    FavoriteStation.getFavoriteStationCount())));
                }
                v.setBackgroundResource(Universe.STATION.getMainColorBackgound());
                favoriteSectionTitleTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ico_my_stations, 0, 0, 0);
                break;
            case 1:
                if (FavoriteRoute.getFavoriteRouteCount() == 0) {
                    favoriteSectionTitleTextView.setText(Html
                            .fromHtml(getContext().getString(R.string.favorite_route_title)));
                } else {
                    favoriteSectionTitleTextView.setText(Html
                            .fromHtml(getContext().getString(R.string.favorite_route_title)
                                    + String.format(
                                    getContext().getString(R.string.favorite_number),
                                    FavoriteRoute.getFavoriteRouteCount())));
                }
                v.setBackgroundResource(Universe.ROUTE.getMainColorBackgound());
                favoriteSectionTitleTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ico_my_routes, 0, 0, 0);
                break;
            case 2:
                if (FavoriteTrain.getFavoriteTrainCount() == 0) {
                    favoriteSectionTitleTextView.setText(Html
                            .fromHtml(getContext().getString(R.string.favorite_train_title)));
                } else {
                    favoriteSectionTitleTextView.setText(Html
                            .fromHtml(getContext().getString(R.string.favorite_train_title)
                                    + String.format(
                                    getContext().getString(R.string.favorite_number),
                                    FavoriteTrain.getFavoriteTrainCount())));
                }
                v.setBackgroundResource(Universe.TRAIN.getMainColor());
                favoriteSectionTitleTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ico_my_trains, 0, 0, 0);
                break;
            // The static section has no pinned header. It is hidden rather than given a title.
            case 3:
                v.setVisibility(View.INVISIBLE);
                break;
            case 4:
                if (FavoriteRoute.getFavoriteRouteCount() == 0) {
                    favoriteSectionTitleTextView.setText(Html
                            .fromHtml(getContext().getString(R.string.favorite_route_title)));
                } else {
                    favoriteSectionTitleTextView.setText(Html
                            .fromHtml(getContext().getString(R.string.favorite_route_title)
                                    + String.format(
                                    getContext().getString(R.string.favorite_number),
                                    FavoriteRoute.getFavoriteRouteCount())));
                }
                v.setBackgroundResource(Universe.RETARD.getMainColorBackgound());
                favoriteSectionTitleTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ico_my_routes, 0, 0, 0);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Only a PinnedHeaderListView repositions its header; other list types ignore scroll
        // events here.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView mListView, int scrollState) {
        // Nothing to do
    }

    // FAST SCROLL METHODS

    @Override
    public int getPositionForSection(int section) {
        // A section outside 0..3 falls back to position 0, so this never returns -1.
        return section < mSectionsStarts.length && section >= 0 ? mSectionsStarts[section] : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the ordinal of the item's type. The enum order must match the indexes
        // findSections writes and the cases configurePinnedHeader switches on. Positions outside
        // 0..getCount()-1 fall back to section 0.
        return position < getCount() && position >= 0 ? ((Favorite) getItem(position)).getType()
                .ordinal() : 0;
    }

    @Override
    public Object[] getSections() {
        // No section labels are supplied for fast scroll.
        return null;
    }

    // GETTERS / SETTERS

    public int getPinnedHeaderBackgroundColor() {
        return mPinnedHeaderBackgroundColor;
    }

    public void setPinnedHeaderBackgroundColor(int mPinnedHeaderBackgroundColor) {
        this.mPinnedHeaderBackgroundColor = mPinnedHeaderBackgroundColor;
    }

    public int getPinnedHeaderTextColor() {
        return mPinnedHeaderTextColor;
    }

    public void setPinnedHeaderTextColor(int mPinnedHeaderTextColor) {
        this.mPinnedHeaderTextColor = mPinnedHeaderTextColor;
    }

    /**
     * Set the start position of one section
     *
     * @param section       The section number (overall)
     * @param startPosition The global adapter position of this starts from 0
     */
    public void setSectionStarts(int section, int startPosition) {
        // section must be 0..3, the size of mSectionsStarts, or this throws
        // ArrayIndexOutOfBoundsException.
        mSectionsStarts[section] = startPosition;
    }

    /**
     * Interface between adapter and base activit that allows to track modifications made in list
     */
    public interface ExpandCollapseEditMoveListener {

        /**
         * To set the state of given section
         *
         * @param sectionNumber
         */
        void onCollapse(int sectionNumber);

        void onExpand(int sectionNumber);

        /**
         * Warn the list one of his section must be migrated to edit mode
         *
         * @param clickedView   The view clicked
         * @param sectionNumber The selected section of the list
         */
        void onEditModeRequested(View clickedView, int sectionNumber);

        /**
         * Warn the list his section is edited
         *
         * @param clickedView   The view clicked
         * @param sectionNumber The selected section of the list
         * @param saveChanges   True to save the data
         */
        void onEditModeFinished(View clickedView, int sectionNumber, boolean saveChanges);

        /**
         * Warn the list one of his elements must be deleted
         *
         * @param position The position of the list
         */
        void onDeleteFavorite(int position);

        void dragFavorite(int positionDrag, int positionTarget);

        void dropFavorite(int positionDrag, int positionTarget);


    }

    /**
     * Additionally we apply a optional static additional elements to favorites object if not
     * already there
     */
    protected void setupList() {
        // Add static additional favorites if needed
        addStaticFavorites();
    }

    /**
     * Add entries at the end of the list for the static menu features (contacts, share, legal,
     * about, delay bulletin, favorites, other regions)<br/>
     * If it has been made already, we do not add it again
     */
    private void addStaticFavorites() {
        // These stubs are added only once. If the last item is already a stub, nothing is added,
        // so repeated calls do not duplicate entries. An empty list never gets the stubs.
        if (getCount() != 0
                && !(getItem(getCount() - 1) instanceof FavoriteStaticStub)) {
            FavoriteStaticStub contact = new FavoriteStaticStub();
            contact.setName(getContext().getString(R.string.menu_static_contacts));
            contact.setIconRes(R.drawable.ico_contacts_menu);
            mFavoritesList.add(contact);

            FavoriteStaticStub share = new FavoriteStaticStub();
            share.setName(getContext().getString(R.string.menu_static_share));
            share.setIconRes(R.drawable.ico_menu_ter);
            mFavoritesList.add(share);

            FavoriteStaticStub legal = new FavoriteStaticStub();
            legal.setName(getContext().getString(R.string.menu_static_legal));
            legal.setIconRes(R.drawable.ico_mentions_menu);
            mFavoritesList.add(legal);

            FavoriteStaticStub about = new FavoriteStaticStub();
            about.setName(getContext().getString(R.string.menu_static_about));
            about.setIconRes(R.drawable.ico_menu_apropos);
            mFavoritesList.add(about);

            FavoriteStaticStub bulletin = new FavoriteStaticStub();
            bulletin.setName(getContext().getString(R.string.menu_bulletin_delay));
            bulletin.setIconRes(R.drawable.ico_liste_train_alerte);
            mFavoritesList.add(bulletin);

            FavoriteStaticStub favorites = new FavoriteStaticStub();
            favorites.setName(getContext().getString(R.string.menu_static_favorites));
            favorites.setIconRes(R.drawable.ico_menu_favoris);
            mFavoritesList.add(favorites);

            FavoriteStaticStub otherRegions = new FavoriteStaticStub();
            otherRegions.setName(getContext().getString(R.string.menu_static_regions));
            otherRegions.setIconRes(R.drawable.ico_menu_region);
            mFavoritesList.add(otherRegions);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The static stubs are appended first so findSections sees them and records the STATIC
        // start. Only then does super notify the list, so rebuilt rows read the fresh section
        // starts.
        setupList();

        // Each type starts with a default of its own index, so a section with no items still maps
        // to a distinct position. For example, with no trains, section 2 starts at 2.
        mSectionsStarts[0] = 0;
        mSectionsStarts[1] = 1;
        mSectionsStarts[2] = 2;
        mSectionsStarts[3] = 3;

        // Find sections
        findSections();
        super.notifyDataSetChanged();
    }

    /**
     * Finds the start position of each section
     */
    private void findSections() {
        boolean foundTrains = false;
        boolean foundRoutes = false;
        boolean foundStations = false;

        boolean foundStatic = false;
        for (int i = 0; i < getCount(); i++) {
            Favorite favo = (Favorite) getItem(i);
            switch (favo.getType()) {
                case TRAIN:
                    if (!foundTrains) {
                        foundTrains = true;
                        mSectionsStarts[2] = i;
                    }
                    break;
                case ROUTE:
                    if (!foundRoutes) {
                        foundRoutes = true;
                        mSectionsStarts[1] = i;
                    }
                    break;
                case STATION:
                    if (!foundStations) {
                        foundStations = true;
                        mSectionsStarts[0] = i;
                    }
                    break;

                case STATIC:
                    if (!foundStatic) {
                        foundStatic = true;
                        mSectionsStarts[3] = i;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Notifies the listener that a section is collapsed
     */
    public void collapse(int sectionNumber) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onCollapse(sectionNumber);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View clickedView) {
        // The section tag is checked first, so a view carrying both tags toggles edit mode instead
        // of deleting.
        if (clickedView.getTag(R.string.section_tag) != null) {
            int sectionNumber = (Integer) clickedView
                    .getTag(R.string.section_tag);
            if (mListener != null && mListener.get() != null) {
                // Edit state changes only while a listener is alive, so the edited list and the
                // listener's mode stay in step. Clicking the same section a second time ends
                // editing with changes saved.
                if (mCurrentlyEditedSections.contains(sectionNumber)) {
                    // Integer.valueOf makes remove match by value rather than by index.
                    mCurrentlyEditedSections.remove(Integer.valueOf(sectionNumber));
                    mListener.get().onEditModeFinished(clickedView, sectionNumber, true);
                } else {
                    mCurrentlyEditedSections.add(sectionNumber);
                    mListener.get().onEditModeRequested(clickedView, sectionNumber);
                }
            }
        } else if (clickedView.getTag(R.string.item_tag) != null) {
            int position = (Integer) clickedView.getTag(R.string.item_tag);
            if (mListener != null && mListener.get() != null) {
                mListener.get().onDeleteFavorite(position);
            }
        }
    }

    /**
     * Clear all others edited sections
     *
     * @param sectionNumber The section which should be the only one editing
     */
    public void clearEditedSections(int sectionNumber) {
        // Clears others sections number, thus disabling or enabling edition
        // mode on other sections or it own
        for (int i = 0; i < 3; i++) {
            if (i != sectionNumber) {
                mCurrentlyEditedSections.remove(Integer.valueOf(i));
            }
        }

    }

    /**
     * Clear all edited sections
     */
    public void clearEditedSections() {
        mCurrentlyEditedSections.clear();
    }

    public void setExpandCollapseEditMoveListener(ExpandCollapseEditMoveListener listener) {
        // The adapter holds the listener weakly. Once it is collected, every callback is skipped
        // without error.
        this.mListener = new WeakReference<HeterogeneouslyPinnedListAdapter.ExpandCollapseEditMoveListener>(
                listener);

    }

    public ExpandCollapseEditMoveListener getListener() {
        return mListener.get();
    }

    /**
     * An Integer parameter makes remove work by value rather than by index.
     */
    public void UniversifiedStopEditingSection(Integer sectionNumber) {
        mCurrentlyEditedSections.remove(sectionNumber);
    }

    /**
     * To get the edited section (normally at position 0)
     *
     * @return The edited section number
     */
    public Integer getEditedSection() {
        // The first entry is treated as the edited section. Returns null when none is being
        // edited.
        return mCurrentlyEditedSections != null && mCurrentlyEditedSections.size() > 0 ?
                mCurrentlyEditedSections.get(0) : null;
    }

    /**
     * This factory allow getting from TBOItems :<br/>
     * <li>The view to use (layoutId)</li>
     * <li>the viewHolderClass used to inflate the ViewData</li>
     * <li>a layout index allowing a unique int for each viewHolderLayout associated</li>
     *
     * @param <TBOItem>
     */
    public interface ElementFactory<TBOItem> {
        /**
         * @param context  Android context
         * @param position the absolute position in list
         * @param element  The TBO for a certain position
         * @return the resource Id of the layout to use for this element
         */
        int getLayoutId(Context context, int position, TBOItem element);

        /**
         * Returns the View holder Class to use to populate the view
         *
         * @param context  Android context
         * @param position the absolute position in list
         * @param element  The TBO for a certain position
         * @return the viewHolder class to use with the view
         */
        Class<? extends AbstractViewHolder<TBOItem>> getViewHolderClass(Context context,
                                                                        int position, TBOItem element);

        /**
         * Get the view type according to the layout
         *
         * @param layoutId the layout Id
         * @return the view type that should be defined in adapter
         */
        int getLayoutType(int layoutId);
    }

}
