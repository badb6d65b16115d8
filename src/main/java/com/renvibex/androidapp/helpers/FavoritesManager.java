package com.renvibex.androidapp.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteEmpty;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteStation;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages favorites (stations, routes and trains) stored in the database.
 */
public class FavoritesManager {

    private static final String TAG = "FavoritesManager";

    /** List of Favorites that must be visible to the user on screen */
    private List<Favorite> mFavoritesList;

    /** List of Favorites ; used for caching database data for checks on clicks */
    private List<Favorite> mFullFavoritesList;

    /** Sections that are currently expanded */
    private List<Integer> mExpandedSections;

    /** Weak Reference to the Listener */
    private WeakReference<FavoritesManagerListener> mListener;

    /**
     * Upper limit on favorites exposed through getFavLimit. It is 2 from the constructor, and
     * setupFavLimit sets it to 2 again on phones and tablets alike.
     */
    private int mFavoritesLimit;

    /**
     * Initializes the lists and the default favorites limit
     */
    public FavoritesManager(){
        mExpandedSections = new ArrayList<>();
        mFavoritesList = new ArrayList<>();
        mFullFavoritesList = new ArrayList<>();
        mFavoritesLimit = 2;
    }

    /**
     * Singleton mecanism
     * @return the unique instance of FavoritesManager
     */
    public static FavoritesManager getInstance(){
        // The holder class is initialized on the first call, so the instance is created lazily,
        // and JVM class initialization creates it only once across threads.
        return FavoritesManagerHolder.INSTANCE;
    }

    /**
     * Add favorite to database
     * @param fav favorite to add to DB
     */
    private void addFavoriteToDatabase(final Favorite fav){

        // Runs off the calling thread and returns before the row is written. The cache read by
        // isFavoriteInDb is not updated here; it changes only when a fetch runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new id is assigned before saving so the row is stored under a fresh id rather
                // than one the object already carries.
                fav.setNewId();
                DatabaseHelper.save(fav);
            }
        }).start();

    }

    /**
     * Remove favorite from database depending on type
     *
     * @param fav favorite to remove
     */
    private void removeFavoriteFromDatabase(final Favorite fav){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Rows are matched by natural keys, not by id: stations by uic, routes by
                // departure and arrival names, trains by index and number. The per-type counter is
                // decreased before the delete.
                switch(fav.getType()){
                    case STATION:
                        FavoriteStation.decreaseFavoriteNumber();
                        DatabaseHelper.delete(FavoriteStation.class,"uic", ((FavoriteStation)fav).getUic());
                        break;
                    case ROUTE:
                        FavoriteRoute.decreaseFavoriteNumber();
                        DatabaseHelper.delete(FavoriteRoute.class,"departureName", ((FavoriteRoute)fav).getDepartureName(),"arrivalName", ((FavoriteRoute)fav).getArrivalName());
                        break;
                    case TRAIN:
                        FavoriteTrain.decreaseFavoriteNumber();
                        DatabaseHelper.delete(FavoriteTrain.class,"trainIndex", String.valueOf(((FavoriteTrain)fav).getIndex()), "number", ((FavoriteTrain)fav).getNumber());
                        break;
                }

                // This callback runs on the worker thread, not the main thread. Without a live
                // listener the fetch still rebuilds the cache, but its result is not copied into
                // mFavoritesList.
                if(mListener != null && mListener.get() != null){
                    mListener.get().onFavoriteDeleted();
                } else {
                    FavoritesManager.getInstance().setupFavoriteList(mFavoritesList);
                }
            }
        }).start();

    }

    /**
     * Checks if a Station is already in database
     *
     * @param station Favorite Station to check
     * @return true if existing in DB, false if not
     */
    private boolean isStationInDb(FavoriteStation station){
        // Matches by uic only. A null station or null uic gives false, and cached stations without
        // a uic never match.
        boolean contains = false;

        if(station == null || station.getUic() == null){
            return contains;
        } else {
            for(int i = 0 ; i < mFullFavoritesList.size(); i++){
                if(mFullFavoritesList.get(i) instanceof FavoriteStation && ((FavoriteStation)mFullFavoritesList.get(i)).getUic() != null){
                    if(((FavoriteStation)mFullFavoritesList.get(i)).getUic().equals(station.getUic())){
                        contains = true;
                        break;
                    }
                }
            }
        }

        return contains;
    }

    /**
     * Checks if a Route is already in database
     *
     * @param route Favorite Route to check
     * @return true if existing in DB, false if not
     */
    private boolean isRouteInDb(FavoriteRoute route){
        // A null route gives false. A match needs both names equal, and equals is called on the
        // cached names, so cached routes are expected to carry non-null names.
        boolean contains = false;

        if(route == null){
            return contains;
        } else {
            for(int i = 0 ; i < mFullFavoritesList.size(); i++){
                if (mFullFavoritesList.get(i) instanceof FavoriteRoute) {
                    if (((FavoriteRoute) mFullFavoritesList.get(i)).getArrivalName().equals(route.getArrivalName())
                            && ((FavoriteRoute) mFullFavoritesList.get(i)).getDepartureName().equals(route.getDepartureName())) {
                        contains = true;
                        break;
                    }
                }
            }
        }

        return contains;
    }

    /**
     * Checks if a Train is already in database
     *
     * @param train Favorite train to check
     * @return true if existing in DB, false if not
     */
    private boolean isTrainInDb(FavoriteTrain train){
        // Matches by train number only, while removal also keys on the index. The train and the
        // cached numbers must be non-null.
        boolean contains = false;

        for(int i = 0 ; i < mFullFavoritesList.size(); i++){
            if(mFullFavoritesList.get(i) instanceof FavoriteTrain) {
                if(((FavoriteTrain)mFullFavoritesList.get(i)).getNumber().equals(train.getNumber())) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Checks if DB is empty or not
     *
     * @return true if DB contains something, false otherwise
     */
    public boolean isFavoritesInDb(){
        // The cache is checked first, and the three table queries run on the calling thread only
        // while the cache is empty. Any non-empty source gives true.
        boolean contains = true;

        if(mFullFavoritesList.isEmpty() && DatabaseHelper.getList(FavoriteStation.class).isEmpty()
                && DatabaseHelper.getList(FavoriteRoute.class).isEmpty() && DatabaseHelper.getList(FavoriteTrain.class).isEmpty()){
            contains = false;
        }

        return contains;
    }

    /**
     * Checks if favorite exists in DB
     *
     * @param fav favorite to check
     * @return true if existing in DB, false if not
     */
    public boolean isFavoriteInDb(Favorite fav){
        // fav must be non-null, and a type outside the three cases leaves the result true. All
        // checks read the cache filled by the last fetch, not the tables.
        boolean contains = true;

        switch (fav.getType()){
            case STATION:
                contains = isStationInDb((FavoriteStation)fav);
                break;
            case ROUTE:
                contains = isRouteInDb((FavoriteRoute)fav);
                break;
            case TRAIN:
                contains = isTrainInDb((FavoriteTrain)fav);
                break;
        }

        return contains;
    }

    /**
     * Expand a specific section
     *
     * @param sectionNumber favorite type in int format
     */
    public void expandSection(Integer sectionNumber){
        // Section numbers follow the fetch order: 0 stations, 1 routes, 2 trains. Duplicates are
        // kept, which is why collapsing removes in a loop.
        mExpandedSections.add(sectionNumber);
    }

    /**
     * Collapse a specific section
     *
     * @param sectionNumber favorite type in int format
     */
    public void collapseSection(Integer sectionNumber){
        while(mExpandedSections.contains(sectionNumber)){
            // The Integer argument selects List.remove(Object); passing an int would remove by
            // index instead.
            mExpandedSections.remove(sectionNumber);
        }
    }

    /**
     * Collapse all sections
     */
    public void collapseAllSections(){
        if(mExpandedSections != null) {
            mExpandedSections.clear();
        }
    }

    /**
     * Setup method to fetch Favorite Stations with listener already set
     */
    public void setupFavoriteList(){

        // Reuses the current mFavoritesList as the target; results reach it only while a listener
        // is alive.
        new FetchFavoritesAsyncTask().execute();
    }

    /**
     * Setup method to fetch Favorite Stations
     *
     * @param favoritesList list to fetch information into
     */
    public void setupFavoriteList(List<Favorite> favoritesList){
        // The given list is the one later cleared and refilled in place, so the caller sees the
        // update through its own reference.
        mFavoritesList = favoritesList;
        new FetchFavoritesAsyncTask().execute();
    }

    /**
     * Handles button click by checking favorite and then in function of the boolean response adding or removing from DB
     *
     * @param activity current activity
     * @param favButton button to change icon on
     * @param fav  favorite to add/remove from DB
     * @return true if ADD, false if REMOVE
     */
    public boolean handleFavoriteButtonClick(RootActivity activity, TextView favButton, final Favorite fav){

        boolean mustAdd ;

            // The decision uses the cached list, so it reflects the last fetch. The icon changes
            // right away while the database work finishes on another thread: white heart after a
            // removal, red after an add.
            if (isFavoriteInDb(fav)) {
                favButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_blanc, 0);
                removeFavoriteFromDatabase(fav);
                activity.onFavoriteRemoved(fav, mFullFavoritesList.size());
                mustAdd = false;
            } else {
                favButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_rouge, 0);
                addFavoriteToDatabase(fav);
                activity.onFavoriteAdded(fav);
                mustAdd = true;
            }

        return mustAdd;
    }

    /**
     * Notifies Listener that a Favorite was added. If listener is null, then fetch the list again
     */
    public void notifyFavoriteAdded(){
        // Without a live listener, refetching still rebuilds the cache that isFavoriteInDb reads.
        if(mListener != null && mListener.get() != null){
            mListener.get().onFavoriteAdded();
        } else {
            FavoritesManager.getInstance().setupFavoriteList(mFavoritesList);
        }
    }

    /**
     * Activity we will be interested to get the return of
     */
    public void setFetchFavoriteListener(FavoritesManagerListener listener){
        // Held weakly so this process-wide singleton does not keep the listening activity alive.
        // Once the listener is collected, fetch and save results stop being delivered.
        mListener = new WeakReference<>(listener);
    }

    /**
     * Saves Favorites in DB according to the list in memory.
     */
    public void saveFavorites(){
        // Writes the current order of mFavoritesList; positions become ids in
        // SaveFavoritesAsyncTask.
        new SaveFavoritesAsyncTask().execute();
    }

    /**
     * Setup Favorite Limit based on device type
     * @param ctx application context
     */
    public void setupFavLimit(Context ctx) {
        if(UIUtils.isTablet(ctx)){
           mFavoritesLimit = 2;
        }else {
           mFavoritesLimit = 2;
        }
    }

    public int getFavLimit() {
        return mFavoritesLimit;
    }

    /**
     * Favorites Manager Listener
     */
    public interface FavoritesManagerListener {
        public void onFavoritesFetched();
        public void onFavoriteDeleted();
        public void onFavoriteAdded();
        public void onFavoritesSaved();
    }

    /**
     * Async task for fetching favorites from DB.
     */
    private class FetchFavoritesAsyncTask extends AsyncTask<Void, Void, List<Favorite>> {

        @Override
        protected List<Favorite> doInBackground(Void... params) {

            List<Favorite> favoritesList = new ArrayList<>();

            favoritesList.clear();

            // The cache is rebuilt from all three tables on every fetch, whether or not a listener
            // is set. For each type, in the order stations, routes, trains, the list gets either a
            // FavoriteEmpty placeholder or that type's rows.
            List<Favorite> fullFavoritesList = new ArrayList<>();

            // We check if any favorites are stored in DB
            List<FavoriteStation> stationsList = DatabaseHelper.getList(FavoriteStation.class);

            fullFavoritesList.addAll(stationsList);

            if(stationsList == null || stationsList.size() == 0){
                favoritesList.add(new FavoriteEmpty(Favorite.FavoriteType.STATION));
            } else {
                if(mExpandedSections.contains(0)){
                    favoritesList.addAll(stationsList);
                } else {
                    try {
                        for (int i = 0; i < stationsList.size(); i++) {
                            favoritesList.add(stationsList.get(i));
                        }
                    } catch (IndexOutOfBoundsException ex){
                        // ignored
                    }
                }
                // The count is set only when the type has rows, so a type that became empty keeps
                // its previous count.
                FavoriteStation.setFavoriteStationCount(stationsList.size());
            }

            List<FavoriteRoute> routesList = DatabaseHelper.getList(FavoriteRoute.class);
            fullFavoritesList.addAll(routesList);
            if(routesList == null || routesList.size() == 0){
                favoritesList.add(new FavoriteEmpty(Favorite.FavoriteType.ROUTE));
            } else {
                if(mExpandedSections.contains(1)){
                    favoritesList.addAll(routesList);
                } else {
                    try {
                        for (int i = 0; i < routesList.size(); i++) {
                            favoritesList.add(routesList.get(i));
                        }
                    } catch (IndexOutOfBoundsException e){
                        // ignored
                    }
                }
                FavoriteRoute.setFavoriteRouteCount(routesList.size());
            }

            List<FavoriteTrain> trainsList = DatabaseHelper.getList(FavoriteTrain.class);
            fullFavoritesList.addAll(trainsList);
            if(trainsList == null || trainsList.size() == 0){
                favoritesList.add(new FavoriteEmpty(Favorite.FavoriteType.TRAIN));
            } else {
                if(mExpandedSections.contains(2)){
                    favoritesList.addAll(trainsList);
                } else {
                    try {
                        for (int i = 0; i < trainsList.size(); i++) {
                            favoritesList.add(trainsList.get(i));
                        }
                    } catch (IndexOutOfBoundsException e){
                        // ignored
                    }
                }
                FavoriteTrain.setFavoriteTrainCount(trainsList.size());
            }

            mFullFavoritesList = fullFavoritesList;

            return favoritesList;
        }

        @Override
        protected void onPostExecute(List<Favorite> result) {
            super.onPostExecute(result);

            // Runs on the main thread. mFavoritesList is filled in place rather than replaced,
            // which keeps references held by callers valid.
            if(mListener != null && mListener.get() != null) {

                mFavoritesList.clear();
                mFavoritesList.addAll(result);

                mListener.get().onFavoritesFetched();
            }
        }
    }

    /**
     * Saves favorites in DB depending on mFavoritesList in memory
     */
    private class SaveFavoritesAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Select Favorites from the List
            List<Favorite> favoritesToSaveList = new ArrayList<>();

            // Keep only station, route and train favorites from the list in memory
            for(int i = 0 ; i < mFavoritesList.size(); i++){
                // Entries of any other class are dropped, so they never reach the tables.
                Favorite fav = mFavoritesList.get(i);
                if(fav instanceof FavoriteStation || fav instanceof FavoriteRoute || fav instanceof FavoriteTrain){
                    favoritesToSaveList.add(mFavoritesList.get(i));
                }
            }

            // Set position depending on Type
            int countStations = 1;
            int countRoutes = 1;
            int countTrains = 1;

            // Rows are grouped per type because each table is cleared and rewritten in full below;
            // a type absent from the list ends up with an empty table.
            List<FavoriteStation> stations = new ArrayList<>();
            List<FavoriteRoute> routes = new ArrayList<>();
            List<FavoriteTrain> trains = new ArrayList<>();

            // Ids are renumbered from 1 per type in list order, so the id records the position on
            // screen. For [station A, route R, station B, train T], A=1, B=2, R=1, T=1. The type
            // reported by each entry must match its class for the casts to hold.
            for(int i = 0; i < favoritesToSaveList.size(); i++) {
                Favorite fav = favoritesToSaveList.get(i);
                switch (fav.getType()) {
                    case STATION:
                        fav.setId(countStations);
                        countStations++;
                        stations.add((FavoriteStation) fav);
                        break;
                    case ROUTE:
                        fav.setId(countRoutes);
                        countRoutes++;
                        routes.add((FavoriteRoute) fav);
                        break;
                    case TRAIN:
                        fav.setId(countTrains);
                        countTrains++;
                        trains.add((FavoriteTrain) fav);
                        break;
                    default:
                        break;
                }
            }

            // Save DB state
            DatabaseHelper.deleteAll(FavoriteStation.class);
            DatabaseHelper.saveAll(stations);
            DatabaseHelper.deleteAll(FavoriteRoute.class);
            DatabaseHelper.saveAll(routes);
            DatabaseHelper.deleteAll(FavoriteTrain.class);
            DatabaseHelper.saveAll(trains);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(mListener != null && mListener.get() != null) {

                // Runs on the main thread, after all three tables have been rewritten.
                mListener.get().onFavoritesSaved();
            }
        }
    }

    /**
     * Singleton Descriptor
     */
    private static class FavoritesManagerHolder {
        /**
         * Created once, on the first getInstance call.
         */
        private static final FavoritesManager INSTANCE = new FavoritesManager();
    }


}
