package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvibex.androidlib.interfaces.DateExtractableObject;
import com.renvibex.androidlib.util.ParserUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * POJO d'un itinéraire
 * 
 */
public class Route implements DateExtractableObject, Parcelable {

	private static final String TAG = "Route";
	
	/** Une route peut être adaptée ou non aux PMR. */
	private boolean mIsAdapted;
	/** Une route peut être jetlagé ou non. */
	private boolean mJetlagRoute;
	/** Une route est contituée de plusieurs étapes, par exemple TER, marche à pied, etc. */
	private List<Step> mSteps = new ArrayList<Step>();
	/** La gare de départ */
	private String mDepartStation;
	
	/** Date de départ de la route. */
	private Date mDepartureDate;
	/** Date d'arrivée. */
	private Date mArrivalDate;
	/** Heure de départ formatée à partir de la date du JSON. */
	private String mStringifiedDepartureDate;
	/** Heure d'arrivée formatée à partir de la date du JSON. */
	private String mStringifiedArrivalDate;
	/** La durée de l'itinéraire en minutes. */
	private int mDurationInMinutes;
	/** 
	 * La date complète avec le jour de la semaine, le jour et le mois, sans l'année. <br />
	 * Exemple : jeudi 10 mars
	 * */
	private String mFullDate;
	/** Contient les information relatives au VAD */
	private VadRoute mVad;

	/**
	 * Utilisé par le framework afin de construire l'objet depuis un
	 * {@link Parcel}.
	 */
	private Route(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them. A change on one side
		// must be made on the other, or every later field is misread.
		mIsAdapted = in.readByte() == 1;
		mDurationInMinutes = in.readInt();
		long departureDate = in.readLong();
		if (departureDate > 0) mDepartureDate = new Date(departureDate);
		long arrivalDate = in.readLong();
		if (arrivalDate > 0) mArrivalDate = new Date(arrivalDate);
		mStringifiedDepartureDate = in.readString();
		mStringifiedArrivalDate = in.readString();
		mFullDate = in.readString();
		// Steps are appended to the empty list made by the field initializer, so the list is never
		// null after unparcelling.
		in.readTypedList(mSteps, Step.CREATOR);
		mVad = in.readParcelable(VadRoute.class.getClassLoader());
		mJetlagRoute = in.readByte() == 1;
		mDepartStation = in.readString();
	}
	
	/** Constructeur par défaut */
	public Route() {}
	
	/** Formatter la chaines de caractères représentant la date contenue dans le JSON */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH'h'mm");

	public boolean isAdapted() {
		return mIsAdapted;
	}

	@JsonProperty("adapted")
	public void setIsAdapted(boolean isAdapted) {
		this.mIsAdapted = isAdapted;
	}
	

	public boolean isJetlagRoute() {
		return mJetlagRoute;
	}

	@JsonProperty("jetlagRoute")
	public void setJetlagRoute(boolean jetlagRoute) {
		this.mJetlagRoute = jetlagRoute;
	}

	@JsonProperty("vad")
	public void setVad(VadRoute vad) {
		this.mVad = vad;
	}
	
	@JsonProperty("departGare")
	public void setDepartStation(String depart) {
		mDepartStation = depart;
	}
	
	public String getDepartStation() {
		return mDepartStation;
	}
	
	public VadRoute getVad() {
		return mVad;
	}

	public int getDurationInMinutes() {
		return mDurationInMinutes;
	}

	@JsonProperty("duration")
	public void setDurationInMinutes(int durationInMinutes) {
		this.mDurationInMinutes = durationInMinutes;
	}

	public Date getDepartureDate() {
		return mDepartureDate;
	}

	@JsonProperty("departure")
	public void setDepartureDate(String departureDate) {
		if (departureDate != null) {
			// The string is parsed to epoch milliseconds, then shown through mDateFormat, e.g.
			// 14:05 becomes "14h05".
			mDepartureDate = new Date(ParserUtils.parseTime(departureDate));
			mStringifiedDepartureDate = mDateFormat.format(mDepartureDate);
		}
		if (mDepartureDate == null) return;
		// This part runs even when departureDate is null, and then formats the departure date
		// already held.
		DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.FRANCE);
		mFullDate = df.format(mDepartureDate);
		// Drops the last four characters, the year: "jeudi 10 mars 2016" becomes "jeudi 10 mars "
		// with its trailing space kept.
		mFullDate = mFullDate.substring(0, mFullDate.length()-4);
	}

	public Date getArrivalDate() {
		return mArrivalDate;
	}

	@JsonProperty("arrival")
	public void setArrivalDate(String arrivalDate) {
		// A null string leaves both the date and its formatted text unchanged.
		if (arrivalDate != null) {
			mArrivalDate = new Date(ParserUtils.parseTime(arrivalDate));
			mStringifiedArrivalDate = mDateFormat.format(mArrivalDate);
		}
	}

	public List<Step> getSteps() {
		return mSteps;
	}

	@JsonProperty("steps")
	public void setSteps(List<Step> steps) {
		this.mSteps = steps;
	}

	public String getStringifiedDepartureDate() {
		return mStringifiedDepartureDate;
	}

	public void setStringifiedDepartureDate(String stringifiedDepartureDate) {
		mStringifiedDepartureDate = stringifiedDepartureDate;
	}

	public String getStringifiedArrivalDate() {
		return mStringifiedArrivalDate;
	}

	public void setStringifiedArrivalDate(String stringifiedArrivalDate) {
		mStringifiedArrivalDate = stringifiedArrivalDate;
	}
	
	/**
	 * A route is dated by its departure.
	 */
	@Override
	public Date getDate() {
		return getDepartureDate();
	}
	
	@Override
	public String getFullDate() {
		return mFullDate;
	}
	
	/**
	 * Needs at least one step. Shows the first step's departure stop and the last step's arrival
	 * stop, as "A > B".
	 */
	public String toString() {
		return new StringBuilder(getSteps().get(0).getDepatureStop().getName())
				.append(" > ")
				.append(getSteps().get(getSteps().size() - 1).getArrivalStop().getName()).toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans travel as one byte, 1 for true and 0 for false, matching the reads in the
		// Parcel constructor.
		dest.writeByte((byte) (mIsAdapted ? 1 : 0));
		dest.writeInt(mDurationInMinutes);
		// 0 marks an absent date, which the Parcel constructor reads back as null.
		dest.writeLong(mDepartureDate == null ? 0 : mDepartureDate.getTime());
		dest.writeLong(mArrivalDate == null ? 0 : mArrivalDate.getTime());
		dest.writeString(mStringifiedDepartureDate);
		dest.writeString(mStringifiedArrivalDate);
		dest.writeString(mFullDate);
		dest.writeTypedList(mSteps);
		// mVad may be null, and readParcelable then gives null back.
		dest.writeParcelable(mVad, flags);
		dest.writeByte((byte) (mJetlagRoute ? 1 : 0));
		dest.writeString(mDepartStation);
	}
	
	public static final Parcelable.Creator<Route> CREATOR = new Creator<Route>() {
		
		@Override
		public Route[] newArray(int size) {
			return new Route[size];
		}
		
		@Override
		public Route createFromParcel(Parcel source) {
			return new Route(source);
		}
	};

}
