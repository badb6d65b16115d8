/*
 * Gathers a station's departures, arrivals, multimodal departures and sims, its Services and its
 * messages. These are filled from JSON through @JsonProperty setters and passed around as a
 * Parcelable. The departure and arrival setters also derive mIsAdapted by scanning the trains they
 * receive, and the arrival setter marks each train as an arrival. removeObsoleteTrains later
 * prunes entries whose times lie in the past. writeToParcel and the Parcel constructor share one
 * fixed field order.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Station extends AbstractModel implements Parcelable {

    private final static String     TAG = Station.class.getSimpleName();

    /**
     * The lists start empty, so the Parcel constructor can fill them and removeObsoleteTrains can
     * loop over them before any setter runs.
     */
    private List<Train>             mDepartures = new ArrayList<Train>();
    private List<Train>             mArrivals = new ArrayList<Train>();
    private List<MultiModalTrain>   mMultiModalDepartures = new ArrayList<MultiModalTrain>();
    private List<MultiModalSim>     mMultiModalSim = new ArrayList<MultiModalSim>();
    private Services                mServices;
    private List<Message>           mMessagesList = new ArrayList<Message>();

    /**
     * Becomes true once any departure or arrival passed to the setters reports isAdapted(). Those
     * setters only ever set it to true, never back to false.
     */
    private boolean                 mIsAdapted = false;
    private boolean                 mHasMMDepartures = false;

    public final static Parcelable.Creator<Station> CREATOR = new Creator<Station>() {
        public Station createFromParcel(Parcel source) {
            return new Station(source);
        }
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    public Station() {
    }

    /**
     * Parcelling constructor
     * @param source parcel
     */
    private Station(Parcel source) {
        // Read order must match writeToParcel: four lists, services, messages, then the adapted
        // flag and the multimodal-departures flag.
        source.readTypedList(mDepartures, Train.CREATOR);
        source.readTypedList(mArrivals, Train.CREATOR);
        source.readTypedList(mMultiModalDepartures, MultiModalTrain.CREATOR);
        source.readTypedList(mMultiModalSim, MultiModalSim.CREATOR);

        mServices = source.readParcelable(Services.class.getClassLoader());

        source.readTypedList(mMessagesList, Message.CREATOR);

        mIsAdapted = (source.readByte() == 1);
        mHasMMDepartures = (source.readByte() == 1);
    }

    public List<Train> getDepartures() {
        return mDepartures;
    }

    @JsonProperty("hasMMDepartures")
    public void setHasMMDepartures(boolean hasMMDepartures) {
        mHasMMDepartures = hasMMDepartures;
    }

    public boolean getHasMMDepartures() {
        return mHasMMDepartures;
    }

    /**
     * A null list is ignored and the current departures are kept. Otherwise the list is scanned
     * first, so one adapted train among three sets mIsAdapted, and then the given reference is
     * stored.
     */
    @JsonProperty("departures")
    public void setDepartures(List<Train> departures) {
        if (departures != null) {
            for (int i=0; i<departures.size(); i++)
            {
                if (departures.get(i).isAdapted()) {
                    mIsAdapted = true;
                }
            }

            this.mDepartures = departures;
        }
    }

    public List<Train> getArrivals() {
        return mArrivals;
    }

    @JsonProperty("arrivals")
    public void setArrivals(List<Train> arrivals) {
        if (arrivals != null) {
            for (int i=0; i<arrivals.size(); i++)
            {
                // Marks every received train as an arrival in place, so the caller's Train objects
                // are changed before the list is stored.
                arrivals.get(i).setIsArrival(true);

                if (arrivals.get(i).isAdapted()) {
                    mIsAdapted = true;
                }
            }
            this.mArrivals = arrivals;
        }
    }

    public List<MultiModalTrain> getMultiModalDepartures() {
        return mMultiModalDepartures;
    }

    /**
     * Sorts the received list in place by the natural order of MultiModalTrain before keeping it,
     * so the caller's list is reordered too.
     */
    @JsonProperty("MMDepartures")
    public void setMultiModalDepartures(List<MultiModalTrain> multiModalDepartures) {
        Collections.sort(multiModalDepartures);
        this.mMultiModalDepartures = multiModalDepartures;
    }

    public List<MultiModalSim> getMultiModalSims() {
        return mMultiModalSim;
    }

    @JsonProperty("MMSims")
    public void setMultiModalSims(List<MultiModalSim> multiModalSims) {
        this.mMultiModalSim = multiModalSims;
    }

    public Services getServices() {
        return mServices;
    }

    @JsonProperty("services")
    public void setServices(Services services) {
        this.mServices = services;
    }

    public List<Message> getMessagesList() {
        return mMessagesList;
    }

    @JsonProperty("messages")
    public void setMessagesList(List<Message> messagesList) {
        this.mMessagesList = messagesList;
    }

    /**
     * Keeps a departure or arrival if it carries an event or if its date is now or later. Keeps a
     * multimodal train if at least one of its departure times is now or later. Obsolete items are
     * collected first and then removed with removeAll, so no list is changed while it is being
     * looped over.
     */
    public void removeObsoleteTrains() {

        List<Train> obsoleteTrains = new ArrayList<Train>();
        int i;

        // remove obsolete departures
        for (i=0; i<mDepartures.size(); i++) {
            if (mDepartures.get(i).getEvent() == null) {
                if (mDepartures.get(i).getDate().getTime() < System.currentTimeMillis() ) {
                    obsoleteTrains.add(mDepartures.get(i));
                }
            }
        }
        mDepartures.removeAll(obsoleteTrains);
        obsoleteTrains.clear();

        // remove arrivals
        for (i=0; i<mArrivals.size(); i++) {
            if (mArrivals.get(i).getEvent() == null) {
                if (mArrivals.get(i).getDate().getTime() < System.currentTimeMillis()) {
                    obsoleteTrains.add(mArrivals.get(i));
                }
            }
        }
        mArrivals.removeAll(obsoleteTrains);
        obsoleteTrains.clear();

        // remove multi modal departures
        List<MultiModalTrain> obsoleteMultiModalTrains = new ArrayList<MultiModalTrain>();
        for (i=0; i<mMultiModalDepartures.size(); i++) {

            // Starts as true, so an entry whose departure list is empty is removed.
            boolean remove = true;
            for (Date departure : mMultiModalDepartures.get(i).getDepartures()) {
                if (departure.getTime() >= System.currentTimeMillis()  ) {
                    remove = false;
                }
            }
            if (remove) {
                obsoleteMultiModalTrains.add(mMultiModalDepartures.get(i));
            }
        }
        mMultiModalDepartures.removeAll(obsoleteMultiModalTrains);
        obsoleteMultiModalTrains.clear();
    }

    public boolean isAdapted() {
        return mIsAdapted ;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mDepartures);
        dest.writeTypedList(mArrivals);
        dest.writeTypedList(mMultiModalDepartures);
        dest.writeTypedList(mMultiModalSim);
        // Flags 0 asks for no special write behaviour. readParcelable in the constructor needs the
        // Services class loader to rebuild this object.
        dest.writeParcelable(mServices, 0);
        dest.writeTypedList(mMessagesList);
        // The two flags go last, one byte each, with 1 for true.
        dest.writeByte((byte) (mIsAdapted ? 1 : 0));
        dest.writeByte((byte) (mHasMMDepartures ? 1 : 0));
    }
}
