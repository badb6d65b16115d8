package com.renvibex.androidapp.fragments.routes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.SimpleEntryPointListViewHolder;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.EntryPointsEnveloppe;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gère la désambiguïté des adresses et villes saisies ainsi que le choix des
 * stations autour de chacune
 * 
 */
public class CityDesembiguityFragment extends AbstractFragment implements Caller.OnCallerResultListener {

    /** A des fins de logs */
    private static final String TAG = "CityDesembiguityFragment";

    /** Listener pour transmettre les villes de départ et d'arrivée sélectionnées */
    private AbstractFragment.OnSelectedCitiesListener mOnSelectedCitiesListener;

    /** Listener pour transmettre la station sélectionnée */
    private AbstractFragment.OnSelectedStationListener mOnSelectedStationListener;

    /** Universe actuel */
    private Universe mUniverse;

    /** Le Request du DepartureDesembiguityWS */
    private Request mDepartureDesembiguityRequest;

    /** Le Request de l'ArrivalDesembiguityWS */
    private Request mArrivalDesembiguityRequest;

    /** Le Request de l'AutoCompleteDesembiguityWS */
    private Request mAutoCompleteDesembiguityRequest;

    /** Le request de ProximityWS */
    private Request mProximityRequest;

    /** Enumérateur de suivi de cycle d'appel */
    enum Direction {
        DEPARTURE,
        ARRIVAL
    };

    /** La direction actuellement traité */
    private Direction mCurrentDirection;

    /** La direction si une seule ville est fourni */
    private Direction mDirectionWhenOnlyOneAdress;

    /** L'entrypoint de départ saisi */
    private EntryPoint mSavedDepartureEntryPoint;

    /** L'entryPoint de station sélectionnée */
    private EntryPoint mSavedReferenceStation;

    /** Vue de la liste de dé-ambiguisation */
    private ListView mDesembiguityListView;

    /** Le titre de la page de Désembiguité */
    private TextView mDesembiguityTitle;

    /** Le message si aucun résultat */
    private TextView mTextViewNoResults;

    /** Address d'arrivée en cours de traitement */
    private String mArrivalStreet;

    /** Ville d'arrivée */
    private String mArrivalCity;

    /** Si la recherche provient de l'autocomplétion */
    private boolean mIsCurrentSearchFromAutocomplete = false;

    /** Si on distingue la demande de requete avec 1 seul adresse ou une recherche complète */
    private boolean mIsTwoAddressesSearch = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement both listener interfaces. A failed cast is rethrown with
            // the activity named in the message.
            mOnSelectedCitiesListener = (AbstractFragment.OnSelectedCitiesListener) activity;
            mOnSelectedStationListener = (AbstractFragment.OnSelectedStationListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectedCitiesListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View v = inflater.inflate(R.layout.fragment_city_desembiguity, container, false);

        // Initialise les vues
        mDesembiguityTitle = (TextView) v.findViewById(R.id.textViewDesembiguityName);
        mDesembiguityListView = (ListView) v.findViewById(R.id.listView_desembiguity);
        mTextViewNoResults = (TextView) v.findViewById(R.id.textViewNoResults);
        // Pour afficher proprement la liste de désembiguité
        mDesembiguityListView.setDivider(null);

        // S'ajoute en tant qu'écouteur de résultat
        Caller.getInstance().addOnCallerResultListener(this);

        // Get the data from the arguments
        final String hackDepartureStreet = this.getArguments().getString("com.renvibex.androidapp.key_departure_street_desemb");
        final String hackDepartureCity = this.getArguments().getString("com.renvibex.androidapp.key_departure_city_desemb");
        final String hackArrivalStreet = this.getArguments().getString("com.renvibex.androidapp.key_arrival_street_desemb");
        final String hackArrivalCity = this.getArguments().getString("com.renvibex.androidapp.key_arrival_city_desemb");
        // The universe is read from the arguments and returned by getUniverse. It is passed on
        // when a station is selected.
        this.mUniverse = (Universe) this.getArguments().getSerializable("com.renvibex.androidapp.key_universe_desemb");
        // Defaults to false, so an argument bundle without this key takes the
        // address-disambiguation path.
        this.mIsCurrentSearchFromAutocomplete = this.getArguments().getBoolean("com.renvibex.androidapp.key_desemb_fromautocomplete", false);

        // Lance les désembiguités
        this.handleDisambiguation(hackDepartureStreet, hackDepartureCity, hackArrivalStreet, hackArrivalCity);

        return v;
    }

    /**
     * Appelle, s'il le faut, les services de saisie incertaine.
     * @param hackDepartureStreet
     *            Le nom de la rue du départ (peut être vide)
     * @param hackDepartureCity
     *            Le nom de la ville du départ (Peut être vide)
     * @param hackArrivalStreet
     *            Le nom de la rue d'arrivée (peut être vide)
     * @param hackArrivalCity
     *            Le nom de la ville d'arrivée (peut être vide)
     */
    private void handleDisambiguation(final String hackDepartureStreet, final String hackDepartureCity,
            final String hackArrivalStreet, final String hackArrivalCity) {
        BkLog.d(TAG, "handleDisambiguation(" + hackDepartureStreet + ", " + hackDepartureCity + ", " + hackArrivalStreet
                + ", " + hackArrivalCity + ")");

        // Vérifie si une adresse de départ est renseignée
        boolean onlyHasDepartureAdress = false;
        // True when either the street or the city is non-empty, whatever the arrival side holds.
        // Both flags true make mIsTwoAddressesSearch.
        if (((hackDepartureStreet != null) && !"".equalsIgnoreCase(hackDepartureStreet))
                || ((hackDepartureCity != null) && !"".equalsIgnoreCase(hackDepartureCity))) {
            onlyHasDepartureAdress = true;
        }

        // Pareil à l'arrivée
        boolean onlyHasArrivalAdress = false;
        if (((hackArrivalStreet != null) && !"".equalsIgnoreCase(hackArrivalStreet))
                || ((hackArrivalCity != null) && !"".equalsIgnoreCase(hackArrivalCity))) {
            onlyHasArrivalAdress = true;
        }

        // Vérifie le cas d'une recherche à deux adresses
        this.mIsTwoAddressesSearch = (onlyHasArrivalAdress && onlyHasDepartureAdress);

        // Cas d'une requête issue de l'autocomplétion
        if (this.mIsCurrentSearchFromAutocomplete) {
            // Si le départ a une adresse
            if (onlyHasDepartureAdress) {
                // On lance une désambiguité sur la ville de départ
                mAutoCompleteDesembiguityRequest = Caller.getInstance().callCityEntryPointsWS(hackDepartureCity);
                // In autocomplete mode only the city is sent and the departure wins. When both
                // sides are filled, only the departure city is looked up.
                this.displayProgressDialog(mAutoCompleteDesembiguityRequest, this.getString(R.string.search));
            }
            // Sinon si c'est l'arrivé qui à une adresse
            else if (onlyHasArrivalAdress) {
                // On lance une désambiguité sur la ville d'arrivée
                mAutoCompleteDesembiguityRequest = Caller.getInstance().callCityEntryPointsWS(hackArrivalCity);
                this.displayProgressDialog(mAutoCompleteDesembiguityRequest, this.getString(R.string.search));
            }
        }
        // Cas d'une désembiguité d'adresse
        else {
            // Initialise la direction
            this.mDirectionWhenOnlyOneAdress = Direction.DEPARTURE;
            // Mémorise l'adresse d'arrivée
            this.mArrivalStreet = hackArrivalStreet;
            // The arrival input is kept so a two-address search can look up the arrival only after
            // the departure is settled. mDirectionWhenOnlyOneAdress stays DEPARTURE unless only
            // the arrival is given. It is read later when a single-address pick is forwarded, with
            // true meaning departure.
            this.mArrivalCity = hackArrivalCity;
            // Si l'adresse de départ est renseignée
            if (onlyHasDepartureAdress) {
                // Remplace les chaines absentes par des chaines vides
                String inputStreet = (hackDepartureStreet == null) ? "" : hackDepartureStreet;
                // Null is turned into an empty string so the equals test below cannot throw. An
                // empty street means a city-only lookup.
                String inputCity = (hackDepartureCity == null) ? "" : hackDepartureCity;

                // Lance la désembiguité sur l'adresse de départ
                if (inputStreet.equals("")) {
                    // On transmet que la ville
                    mDepartureDesembiguityRequest = Caller.getInstance().callCityEntryPointsWS("", inputCity);
                } else {
                    // On transmet la rue et la ville
                    mDepartureDesembiguityRequest = Caller.getInstance().callCityEntryPointsWS(inputStreet, inputCity);
                }
                this.displayProgressDialog(mDepartureDesembiguityRequest, this.getString(R.string.search));
            }
            // S'il y a que l'adresse d'arrivé de renseignée
            else if (onlyHasArrivalAdress) {
                // On mémorise la direction
                this.mDirectionWhenOnlyOneAdress = Direction.ARRIVAL;
                // Remplace les chaines absentes par des chaines vides
                String inputStreet = (hackArrivalStreet == null) ? "" : hackArrivalStreet;
                String inputCity = (hackArrivalCity == null) ? "" : hackArrivalCity;

                // Lance la désembiguité sur l'adresse d'arrivée
                if (inputStreet.equals("")) {
                    mArrivalDesembiguityRequest = Caller.getInstance().callCityEntryPointsWS("", inputCity);
                } else {
                    mArrivalDesembiguityRequest = Caller.getInstance().callCityEntryPointsWS(inputStreet, inputCity);
                }
                this.displayProgressDialog(mArrivalDesembiguityRequest, this.getString(R.string.search));
            }
        }
    }

    @Override
    public boolean onCallResult(final Request request, final Object data) {
        // Only requests started by this fragment are handled. Any other request returns false. A
        // field that was never assigned is null and matches nothing.
        if (request.equals(mDepartureDesembiguityRequest) || request.equals(mArrivalDesembiguityRequest)
                || request.equals(mAutoCompleteDesembiguityRequest) || request.equals(mProximityRequest)) {
            // Traitement du retour
            this.handleWebServiceResult(request, data);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCallError(final Request request, final RequestError error) {
        if (request.equals(mDepartureDesembiguityRequest) || request.equals(mArrivalDesembiguityRequest)
                || request.equals(mAutoCompleteDesembiguityRequest) || request.equals(mProximityRequest)) {
            // On arrête le chargement
            this.dismissProgressDialog();
            // Et on gère l'erreur
            displayNetworkError(request, error);
            return true;
        }
        return false;
    }

    /**
     * Redirige le résultat de la requete au bon endroit
     * @param request
     *            La requete appelant
     * @param data
     *            L'objet simple
     */
    private void handleWebServiceResult(final Request request, final Object data) {
        // Aucune donnée : on affiche l'absence de résultat
        if (data == null) {
            // A null payload is treated like an empty list. Otherwise the payload is expected to
            // be an EntryPointsEnveloppe.
            this.displayNoResults();

        } else {
            // Cast les données récupérées
            final List<EntryPoint> listEntryPoints = ((EntryPointsEnveloppe) data).getEntryPoints();

            // At most one stored request matches. In the single-result branches the handlers may
            // start a new request with its own progress dialog. The list branches dismiss the
            // dialog themselves.
            if (request.equals(this.mDepartureDesembiguityRequest)) {
                // Alors on provient du départ
                this.handleAddressDisambiguation(listEntryPoints, Direction.DEPARTURE);
            } else if (request.equals(this.mArrivalDesembiguityRequest)) {
                // Alors on provient de l'arrivé
                this.handleAddressDisambiguation(listEntryPoints, Direction.ARRIVAL);

            } else if (request.equals(this.mAutoCompleteDesembiguityRequest)) {
                // Gestion de la désembiguité si la recherche est nécessairement une station
                this.handleStationDisambiguation(listEntryPoints);

            } else if (request.equals(this.mProximityRequest)) {
                // Gestion de la désembiguité entre les stations trouvées
                // autour d'une ville
                this.handleProximityStationsDisambiguation(listEntryPoints);
                // The proximity handler does not dismiss the dialog itself, so it is done here
                // after the list or the next step is set up.
                this.dismissProgressDialog();
            }
        }
    }

    /**
     * Permet de gérer les résultats de la désambiguïté de l'adresse de départ ou d'arrivée.
     * <ul>
     * <li>Si un seul résultat est trouvé, il est traité directement
     * <li>Sinon la liste des résultats est proposée à l'utilisateur
     * </ul>
     * @param listEntryPoints
     *            Les entry points à traité
     * @param direction
     *            L'adresse de départ ou d'arrivée a laquelle les entryPoint sont rataché
     */
    private void handleAddressDisambiguation(final List<EntryPoint> listEntryPoints,
            final Direction direction) {

        // An empty list shows the no-result message. One entry skips the list and is treated as
        // picked. mCurrentDirection is set first in both cases, because the click handler and the
        // proximity titles read it later.
        if (listEntryPoints.isEmpty()) {
            this.displayNoResults();
        } else if (listEntryPoints.size() == 1) {
            // Défini la direction actuel si besoin
            this.mCurrentDirection = direction;
            // On appelle directement la prochaine étape de manipulation de
            // point d'entrée
            handleSelectedAddress(listEntryPoints.get(0), direction);
        } else {

            // Défini la direction actuel si besoin
            this.mCurrentDirection = direction;
            // On indique le titre...
            if (this.mCurrentDirection == Direction.DEPARTURE) {
                // The title tells the user which side of the trip is being resolved.
                mDesembiguityTitle.setText(this.getString(R.string.desembiguity_title_departure));
            } else {
                mDesembiguityTitle.setText(this.getString(R.string.desembiguity_title_arrival));
            }
            // ...Et la liste
            mDesembiguityListView.setAdapter(new EfficientListAdapter(this.getActivity(), R.layout.item_entry_point_purple,
                    SimpleEntryPointListViewHolder.class, listEntryPoints));
            // Liste l'écoute du clique simple
            mDesembiguityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // The direction is read from the field when the item is clicked, not captured when
                // the list was built.
                @Override
                public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id) {
                    // Traite l'adresse sélectionnée
                    handleSelectedAddress((EntryPoint) a.getItemAtPosition(position), mCurrentDirection);
                }
            });

            // On cache l'attente
            this.dismissProgressDialog();
        }
    }

    /**
     * Permet de démarrer la répartition entre un mode auto départ arrivé ou définitif
     * @param ep
     *            L'entryPoint selectionné
     * @param direction
     *            L'adresse auquel l'entryPoint appartient
     */
    private void handleSelectedAddress(final EntryPoint ep, final Direction direction) {

        // Si la recherche provient de deux adresses
        if (mIsTwoAddressesSearch) {
            // Vérifie que l'on est au premier appel
            if (mSavedDepartureEntryPoint == null) {
                // stock l'entrypoint de départ
                mSavedDepartureEntryPoint = ep;
                // Lance la désembiguité sur l'adresse d'arrivé
                mArrivalDesembiguityRequest = Caller.getInstance()
                        .callCityEntryPointsWS(mArrivalStreet, mArrivalCity);
                // This request reuses the arrival street and city saved in handleDisambiguation.
                // Its result comes back through handleWebServiceResult as an ARRIVAL
                // disambiguation.
                this.displayProgressDialog(mArrivalDesembiguityRequest, this.getString(R.string.search));
            }
            // Sinon, cela est une réponse après la désembiguité de l'arrivée
            else {
                // Appel une nouvelle route
                mOnSelectedCitiesListener.onSelectedCities(mSavedDepartureEntryPoint, ep);
            }
            // Si la recherche n'est que d'une seul adresse
        } else {
            // Appel une nouvelle route
            this.mOnSelectedStationListener.onProximitySelectedStation(ep, ep, this.mDirectionWhenOnlyOneAdress == Direction.DEPARTURE);
        }
    }

    /**
     * Permet de gérer les résultats de l'autocomplétion de station
     * <ul>
     * <li>Si un seul résultat est trouvé, il est traité directement
     * <li>Sinon la liste des résultats est proposée à l'utilisateur
     * </ul>
     * @param listEntryPoints
     *            La liste des points d'entré récupéré
     */
    private void handleStationDisambiguation(final List<EntryPoint> listEntryPoints) {
        // Same pattern as the address case. Empty shows the no-result message, one entry is used
        // directly, and several are listed for a choice.
        if (listEntryPoints.isEmpty()) {
            this.displayNoResults();
        } else if (listEntryPoints.size() == 1) {
            // On appelle directement la prochaine étape de manipulation de point d'entrée
            this.handleSelectedCity(listEntryPoints.get(0));
        } else {

            // The proximity title is used here with no direction, since the autocomplete path
            // never sets mCurrentDirection.
            mDesembiguityTitle.setText(this.getString(R.string.proximity_title));
            // ...Et ajoute la liste à la vue
            mDesembiguityListView.setAdapter(new EfficientListAdapter(this.getActivity(), R.layout.item_entry_point_purple,
                    SimpleEntryPointListViewHolder.class, listEntryPoints));
            // Liste l'écoute du clique simple
            mDesembiguityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id) {
                    handleSelectedCity((EntryPoint) a.getItemAtPosition(position));
                }
            });

            // On cache l'attente
            this.dismissProgressDialog();
        }
    }

    /**
     * Transmet la station si le point d'entrée en possède une, sinon lance une recherche des stations
     * à proximité du point d'entrée.
     * @param ep
     *            L'EntryPoint ciblé
     */
    private void handleSelectedCity(final EntryPoint ep) {
        // Si le point d'entrée possède une station, on la transmet
        if (ep.hasStation()) {
            // An entry that already has a station is forwarded at once with the current universe,
            // and no proximity search is made.
            mOnSelectedStationListener.onSelectedStation(ep, this.getUniverse(), true);

        }
        // Si il ne possède pas de station
        else {

            // On regarde les stations autour
            this.mSavedReferenceStation = ep;
            // The reference entry is stored before the call. sortEntryPointsByProximity measures
            // every result's distance from it. The area searched is centred on the entry's
            // latitude and longitude with 25000 as the radius argument.
            this.mProximityRequest = Caller.getInstance()
                    .callEntryPointsWS(ep.getLatitude(), ep.getLongitude(), 25000);
            this.displayProgressDialog(mProximityRequest, this.getString(R.string.search));
        }
    }

    /**
     * Permet de géré les résultats de l'appel de proximité autour d'une station de référence. L'objectif est :
     * <ul>
     * <li>Trier les stations par proximité
     * <li>Afficher les stations et propose une désambiguité
     * </ul>
     * @param listEntryPoints
     *            La liste des points d'entré récupéré
     */
    private void handleProximityStationsDisambiguation(final List<EntryPoint> listEntryPoints) {
        // One nearby result goes back through handleSelectedCity. If that entry has no station
        // either, another proximity search starts around it.
        if (listEntryPoints.isEmpty()) {
            this.displayNoResults();
        } else if (listEntryPoints.size() == 1) {
            // On appelle directement la prochaine étape de manipulation de point d'entrée
            this.handleSelectedCity(listEntryPoints.get(0));
        } else {
            // On tri les stations par proximité
            final List<EntryPoint> list = this.sortEntryPointsByProximity(listEntryPoints);

            // On indique le titre...
            if (this.mCurrentDirection == Direction.DEPARTURE) {
                mDesembiguityTitle.setText(this.getString(R.string.proximity_title_departure));
            } else {
                mDesembiguityTitle.setText(this.getString(R.string.proximity_title_arrival));
            }

            // ...Et ajoute la liste à la vue
            mDesembiguityListView.setAdapter(new EfficientListAdapter(this.getActivity(), R.layout.item_entry_point_purple,
                    SimpleEntryPointListViewHolder.class, list));
            // Liste l'écoute du clique simple
            mDesembiguityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id) {
                    handleSelectedCity((EntryPoint) a.getItemAtPosition(position));
                }
            });
        }
    }

    /**
     * Permet de trier les entry point d'une liste par proximité
     * @param listEntryPoints
     *            La liste à trier
     * @return La liste trier par proximité
     */
    private List<EntryPoint> sortEntryPointsByProximity(final List<EntryPoint> listEntryPoints) {

        // On calcul la proximité sur tout les stations sans restriction
        for (final EntryPoint ep : listEntryPoints) {
            // retire le préfixe "gare de" contenu dans le nom
            if (ep.getName().startsWith("gare de ")) {
                // The check is case-sensitive, so only the lowercase prefix is stripped. The entry
                // object is renamed in place, so the shortened name is what the list shows.
                String cutName = ep.getName().replace("gare de ", "");
                ep.setName(cutName);
            }

            // Calcule la distance par rapport à la station de référence
            ep.setDistance(calculDistanceBetweenTwoPoints(this.mSavedReferenceStation.getLatitude(), this.mSavedReferenceStation.getLongitude(),
                    ep.getLatitude(), ep.getLongitude()));
        }

        // Tri du résultat
        Collections.sort(listEntryPoints, new Comparator<EntryPoint>() {
            @Override
            public int compare(final EntryPoint lhs, final EntryPoint rhs) {
                // Ascending by distance, nearest first. Equal distances return 0, and since
                // Collections.sort is stable they keep the order the service returned.
                if (lhs.getDistance() < rhs.getDistance()) {
                    return -1;
                }
                if (lhs.getDistance() > rhs.getDistance()) {
                    return 1;
                }
                return 0;
            }
        });

        // Limite à 10 résultats pour ne pas encombrer
        return listEntryPoints.size() > 10 ? listEntryPoints.subList(0, 10) : listEntryPoints;
    }

    /**
     * Permet de gérer l'absence de résultat sur n'importe quel appel à la dé-ambiguité. <br />
     * L'objectif est de :
     * <ul>
     * <li>Cacher tout les aspects de Dé-ambiguité
     * <li>mettre à jour un texte indiquant l'absence de résultat
     * </ul>
     */
    private void displayNoResults() {
        // Hides both the title and the list, so an earlier list vanishes too. The dialog is
        // dismissed first because every empty path ends here.
        this.dismissProgressDialog();
        mDesembiguityListView.setVisibility(View.GONE);
        mDesembiguityTitle.setVisibility(View.GONE);
        mTextViewNoResults.setText(R.string.desembiguity_noStation);
        mTextViewNoResults.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    @Override
    public Universe getUniverse() {
        return this.mUniverse;
    }

    @Override
    public void onRefresh(final boolean force) {
        // Non concerné
    }

    @Override
    public void onResume() {
        // The listener is added again here because onPause removes it. While paused, results are
        // not delivered to this fragment.
        super.onResume();
        // S'ajoute en tant qu'écouteur de résultat
        Caller.getInstance().addOnCallerResultListener(this);
    }

    @Override
    public void onPause() {
        // The dialog is dismissed on pause. A request still running would otherwise leave it
        // showing while no listener is registered to close it.
        super.onPause();
        // Retire l'écouteur
        Caller.getInstance().removeOnCallerResultListener(this);
        // Pour être sûr que la barre de progression se termine lorsque l'activité est mise en pause
        this.dismissProgressDialog();
    }
}
