/*
 * Holds one transit line's upcoming departures at a stop: network, mode, line, destination, stop,
 * coordinates, departure times and minutes to departure, filled by Jackson from JSON.
 * setDepartures turns ISO 8601 strings into Dates sorted ascending, and setDestination strips a
 * fixed prefix. Items sort by their network, mode, line, destination and stop strings through
 * compareTo. Parcelling flattens departures to a long array and the minutes to an int array and
 * stores the other-day flag inverted; writeToParcel and the Parcel constructor must change
 * together.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvibex.androidlib.util.ParserUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class MultiModalTrain implements Parcelable, Comparable<MultiModalTrain> {

	private static final String TAG = "TrainMultiModal";

	private String mNetwork;;
	private String mMode;
	private String mLine;
	private String mDestination;
    private String mStop;
    private List<Date> mDepartures;
    private double mLongitude;
    private double mLatitude;
    private String mNetworkImage;
    private String mNetworkImageSmall;
    private List<Integer> mTimeToDepartures;
    /**
     * Starts as an empty list, so getMultiModalSims returns a non-null list until
     * setMultiModalSims is given null.
     */
    private List<MultiModalSim> mMultiModalSim = new ArrayList<MultiModalSim>();
    /**
     * Not read from JSON; set only through setOtherDay or the parcel.
     */
    private boolean mOtherDay;

    /**
     * The pattern puts a literal h between hours and minutes, so 8:30 formats as 08h30.
     */
    protected SimpleDateFormat mDateFormat = new SimpleDateFormat("HH'h'mm");
	
	public MultiModalTrain() {

	}

	/**
	 * Reads in write order. Departures arrive as epoch milliseconds and are rebuilt as Dates; the
	 * minutes list comes back null if it was written as null.
	 */
	protected MultiModalTrain(Parcel in) {
		mNetwork = in.readString();
		mMode = in.readString();
		mLine = in.readString();
		mDestination = in.readString();
        mStop = in.readString();
        long[] dates = in.createLongArray();
        fromParcelableDepartures(dates);
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        int [] timesToDeparture = in.createIntArray();
        fromParcelableTimeToDepartures(timesToDeparture);
        // The flag is stored inverted: 0 means true. This line and the matching write must stay in
        // step.
        mOtherDay = in.readInt() == 0;
	}
	
	public String getNetwork() {
		return mNetwork;
	}

	@JsonProperty("network")
	public void setNetwork(String network) {
		this.mNetwork = network;
	}

	public String getMode() {
		return mMode;
	}

	@JsonProperty("mode")
	public void setMode(String mode) {
		this.mMode = mode;
	}
	
	public String getLine() {
		return mLine;
	}
	
	@JsonProperty("line")
	public void setLine(String line) {
		this.mLine = line;
	}

	public String getDestination() {
		return mDestination;
	}

	@JsonProperty("destination")
	public void setDestination(String destination) {
        // A null destination leaves the previous value unchanged. replaceAll removes every
        // occurrence of the lowercase prefix "gare de ", matching case exactly.
        if (destination != null) {
             this.mDestination = destination.replaceAll("gare de ", "");
        }
	}
	
	public String getFullDestinationIdentifier() {
		// Plain concatenation with no separator; a null part appears as the text "null".
		return getNetwork() + getMode() + getLine() + getDestination();
	}

    public String getStop() {
        return mStop;
    }

    @JsonProperty("stop")
    public void setStop(String stop) {
        this.mStop = stop;
    }

    public List<Date> getDepartures() {
        return mDepartures;
    }

    @JsonProperty("departures")
    public void setDepartures(List<String> departuresISO8601) {
    	if (departuresISO8601 != null) {
            mDepartures = new ArrayList<Date>(departuresISO8601.size());
            for (String date : departuresISO8601) {
                mDepartures.add(new Date(ParserUtils.parseTime(date)));
            }
            Collections.sort(mDepartures, new Comparator<Date>() {
                @Override
                public int compare(Date lhs, Date rhs) {
                    return lhs.compareTo(rhs);
                }
            });
    	}
    }

    public List<MultiModalSim> getMultiModalSims(){
    	return mMultiModalSim;
    }
    
    public void setMultiModalSims(List<MultiModalSim> multiModalSims){
    	mMultiModalSim = multiModalSims;
    }
    
    private long[] toParcelableDepartures() {
    	// Flattens each Date to its epoch milliseconds, keeping list order, so the parcel stores a
    	// plain long array.
    	long [] ret = new long[mDepartures.size()];
    	int idx = 0;
    	for(Date date : mDepartures){
    		ret[idx++] = date.getTime();
    	}
    	return ret;
    }
    
    private void fromParcelableDepartures(long[] dates) {
    	// Always builds a new list, so an empty array gives an empty list rather than null.
    	mDepartures = new ArrayList<Date>();
    	for (long date : dates) {
    		mDepartures.add(new Date(date));
    	}
    }

    public double getLongitude() {
        return mLongitude;
    }

    @JsonProperty("longitude")
    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    @JsonProperty("latitude")
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public List<Integer> getTimeToDepartures() {
        return mTimeToDepartures;
    }

    @JsonProperty("times_to_departure")
    public void setTimeToDepartures(List<Integer> timeToDepartures) {
        mTimeToDepartures = timeToDepartures;
    }

    public String getNetworkImage() {
        return mNetworkImage;
    }

    @JsonProperty("network_image")
    public void setNetworkImage(String networkImage) {
        mNetworkImage = networkImage;
    }

    public String getNetworkImageSmall() {
        return mNetworkImageSmall;
    }

    @JsonProperty("network_image_small")
    public void setNetworkImageSmall(String networkImageSmall) {
        mNetworkImageSmall = networkImageSmall;
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNetwork);
        dest.writeString(mMode);
        dest.writeString(mLine);
		dest.writeString(mDestination);
        dest.writeString(mStop);
        dest.writeLongArray(toParcelableDepartures());
        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
        // written as an int array so that createIntArray() can read it back
        dest.writeIntArray(toParcelableTimeToDepartures());
        // Inverted encoding: true is written as 0 and false as 1, matching the read in the Parcel
        // constructor.
        dest.writeInt(mOtherDay ? 0 : 1);
	}

    private int[] toParcelableTimeToDepartures() {
        // A null list is written as a null array, and the Parcel constructor turns it back into a
        // null list.
        if (mTimeToDepartures == null) {
            return null;
        }
        int[] ret = new int[mTimeToDepartures.size()];
        int idx = 0;
        for (Integer timeToDeparture : mTimeToDepartures) {
            // A null element becomes 0, so a list of 5, null, 12 is written as 5, 0, 12.
            ret[idx++] = timeToDeparture != null ? timeToDeparture : 0;
        }
        return ret;
    }

    private void fromParcelableTimeToDepartures(int[] timesToDeparture) {
        // Keeps null distinct from empty: a null array gives a null list, and an empty array gives
        // an empty list.
        if (timesToDeparture == null) {
            mTimeToDepartures = null;
            return;
        }
        mTimeToDepartures = new ArrayList<Integer>();
        for (int timeToDeparture : timesToDeparture) {
            mTimeToDepartures.add(timeToDeparture);
        }
    }

	/**
	 * The first field that differs decides the order, in this sequence: network, mode, line,
	 * destination, stop. A null field on this side only gives -1. A null on the other side only
	 * gives 1. Two nulls are equal. Departures and coordinates are not compared.
	 */
	@Override
	public int compareTo(MultiModalTrain another) {
		// Each block runs only while res is still 0. For example, two trains with equal network
		// and mode but lines "A" and "B" give a negative result from the line step, and
		// destination and stop are never looked at.
		int res = 0;
		if (mNetwork == null) {
			res = another.mNetwork == null ? 0 : -1;
		} else if(another.mNetwork == null) {
			res = 1;
		} else {
			res = mNetwork.compareTo(another.mNetwork);
		}
		if (res == 0) {
			if (mMode == null) {
				res = another.mMode == null ? 0 : -1;
			} else if(another.mMode == null) {
				res = 1;
			} else {
				res = mMode.compareTo(another.mMode);
			}
		}
		if (res == 0) {
			if (mLine == null) {
				res = another.mLine == null ? 0 : -1;
			} else if(another.mLine == null) {
				res = 1;
			} else {
				res = mLine.compareTo(another.mLine);
			}
		}
		if (res == 0) {
			if (mDestination == null) {
				res = another.mDestination == null ? 0 : -1;
			} else if(another.mDestination == null) {
				res = 1;
			} else {
				res = mDestination.compareTo(another.mDestination);
			}
		}
		if (res == 0) {
			if (mStop == null) {
				res = another.mStop == null ? 0 : -1;
			} else if(another.mStop == null) {
				res = 1;
			} else {
				res = mStop.compareTo(another.mStop);
			}
		}
		return res;
	}

	public String getFullNetwork() {
		// Joins network, mode and line with " - "; a null part appears as "null".
		return getNetwork() + " - " + getMode() + " - " + getLine();
	}

	public boolean isOtherDay() {
		return mOtherDay;
	}

	public void setOtherDay(boolean otherDay) {
		mOtherDay = otherDay;
	}

    public static final Creator<MultiModalTrain> CREATOR = new Creator<MultiModalTrain>() {
        public MultiModalTrain createFromParcel(Parcel in) {
            return new MultiModalTrain(in);
        }

        public MultiModalTrain[] newArray(int size) {
            return new MultiModalTrain[size];
        }
    };
}
