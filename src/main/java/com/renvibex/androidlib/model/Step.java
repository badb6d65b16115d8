package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Step implements Parcelable {

	private final static String TAG = Step.class.getSimpleName();
	

// ====================================================================================================================
// FIELDS
// ====================================================================================================================

	private String				mDirection;
	/**
	 * Kept alongside mDirection so the unstripped text is still available. It is set only through
	 * setDirection or setFullDirection.
	 */
	private String				mFullDirection;
	private int					mStepDuration;
	private String				mStepMode;
	private StepType			mStepType;
	private Stop				mDepatureStop;
	private Stop				mArrivalStop;
	/**
	 * The lists start empty rather than null because the Parcel constructor fills them in place
	 * with readTypedList.
	 */
	private List<Message>		mMessagesList	= new ArrayList<>();
	private String				mCirculation;
	private List<BoardService>	mOnBoardServicesList = new ArrayList<>();
	private List<Reservation>	mReservationsList	= new ArrayList<>();
	private boolean 			mIsLast = false;	
	private String 				mTransportName;
	private int			 		mCorrDelay;
	private int			 		mIdActivity	;
	private boolean 			mNotificationEligible = false;	
	private String 				mModeCode;
	private String 				mDirectionCity;
	private int 				mDistance;
	private boolean 			mIsMultimodale = false;
	private boolean 			mJetlag = false;

// ====================================================================================================================
// METHODS
// ====================================================================================================================
	
	public Step() {
		// Empty constructor for jackson
	}

// ====================================================================================================================
// GETTERS & SETTERS
// ====================================================================================================================
	
	/**
	 * Return the direction where the step goes. In the json response, the direction has a prefix "gare de ". We remove it automaticaly with this setter.
	 * If you want the full direction, use the method getFullDirection();
	 * 
	 * @return the direction where the step goes
	 */
	public String getDirection() {
		return mDirection;
	}

	/**
	 * A null direction is ignored, so both stored directions stay unchanged. The full text is
	 * saved first. Then every occurrence of the lowercase "gare de " is removed, not only a
	 * leading one, so "gare de Lyon" becomes "Lyon". The match is case-sensitive, and replaceAll
	 * reads the pattern as a regular expression.
	 */
	@JsonProperty("direction")
	public void setDirection(String direction) {
		// We remove the first part of the direction : "gare de " 
		if (direction != null) {
			setFullDirection(direction);
			this.mDirection = direction.replaceAll("gare de ", "");
		}
	}

	
	/**
	 * Return the Full Direction where the step goes. In the json response, the direction has a prefix "gare de ". We don't remove it automaticaly with this setter.
	 * If you want the direction, without the prefix, use the method getDirection();
	 * 
	 * @return the direction where the step goes, with the prefix "gare de "
	 */
	public String getFullDirection() {
		return mFullDirection;
	}

	/**
	 * Null is ignored, so a stored full direction can't be cleared through this setter.
	 */
	public void setFullDirection(String direction) {
		if (direction != null) {
			this.mFullDirection = direction;
		}
	}

	public int getStepDuration() {
		return mStepDuration;
	}

	@JsonProperty("duration")
	public void setStepDuration(int stepDuration) {
		this.mStepDuration = stepDuration;
	}

	public String getStepMode() {
		return mStepMode;
	}

	@JsonProperty("mode")
	public void setStepMode(String stepMode) {
		this.mStepMode = stepMode;
	}

	/**
	 * Returns the text of the parsed enum. mStepType is null when the JSON type was absent or not
	 * recognised.
	 */
	public String getStepType() {
		return mStepType == null ? "" : mStepType.getText();
	}
	
	public StepType getStepTypeEnum() {
		return mStepType;
	}

	/**
	 * Matching is case-insensitive, and an unknown or null value stores null.
	 */
	@JsonProperty("type")
	public void setStepType(String stepType) {
		this.mStepType = StepType.fromString(stepType);
	}

	public Stop getDepatureStop() {
		return mDepatureStop;
	}

	@JsonProperty("departure")
	public void setDepatureStop(Stop stop) {
		this.mDepatureStop = stop;
	}

	public Stop getArrivalStop() {
		return mArrivalStop;
	}

	@JsonProperty("arrival")
	public void setArrivalStop(Stop arrivalStop) {
		this.mArrivalStop = arrivalStop;
	}

	public List<Message> getMessage() {
		return mMessagesList;
	}

	@JsonProperty("messages")
	public void setMessage(List<Message> message) {
		this.mMessagesList = message;
	}

	public String getCirculation() {
		return mCirculation;
	}

	@JsonProperty("circulation")
	public void setCirculation(String circulation) {
		this.mCirculation = circulation;
	}

	public List<BoardService> getOnBoardServicesList() {
		return mOnBoardServicesList;
	}

	@JsonProperty("boardServices")
	public void setOnBoardServicesList(List<BoardService> onBoardServices) {
		this.mOnBoardServicesList = onBoardServices;
	}

	public List<Reservation> getReservationsList() {
		return mReservationsList;
	}

	@JsonProperty("reservations")
	public void setReservationsList(List<Reservation> reservations) {
		this.mReservationsList = reservations;
	}
	
	@JsonProperty("modeCode")
	public void setModeCode(String modeCode) {
		this.mModeCode = modeCode;
	}
		
	public String getModeCode() {
		return mModeCode;
	}
		
	@JsonProperty("directionVille")
	public void setDirectionCity(String directionCity) {
		this.mDirectionCity = directionCity;
	}
	
	public String getDirectionCity() {
		return mDirectionCity;
	}
	
	@JsonProperty("distance")
	public void setDistance(int distance) {
		this.mDistance = distance;
	}
	
	public int getDistance() {
		return mDistance;
	}
	
	
	/**
	 * get the step correspondance delay
	 * 
	 * @return the step correspondance delay
	 */
	public int getCorrDelay() {
		return mCorrDelay;
	}


	/**
	 * set the step correspondance delay
	 * 
	 * @param corrDelay the step correspondance delay
	 */
	@JsonProperty("corrDelay")
	public void setCorrDelay(int corrDelay) {
		this.mCorrDelay = corrDelay;
	}


	/**
	 * Get the name of the transport
	 * 
	 * @return the name of the transport
	 */
	public String getTransportName() {
		return mTransportName;
	}


	/**
	 * Set the name of the transport
	 * 
	 * @param transportName the name of the transport
	 */
	@JsonProperty("transportName")
	public void setTransportName(String transportName) {
		this.mTransportName = transportName;
	}
	
	
	// Overridden methods
	@Override
	public String toString() {
		// Shows the stripped direction, so it is null until a non-null direction has been set.
		return this.getDirection();
	}

	/**
	 * Return if the step is the last or not
	 * 
	 * @return true if it is the last, or false otherwise
	 */
	public boolean isIsLast() {
		return mIsLast;
	}
	
	
	/**
	 * Set if the step is the last or not
	 * 
	 * @param isLast true if it is the last, or false otherwise
	 */
	public void setIsLast(boolean isLast) {
		this.mIsLast = isLast;
	}
	
	public boolean isNotificationEligible() {
		return mNotificationEligible;
	}


	/**
	 * Set if the step is eligible for notifications
	 * 
	 * @param isNotificationEligible true if the step is eligible for notifications, otherwise false
	 */
	@JsonProperty("notificationEligible")
	public void setNotificationEligible(boolean  isNotificationEligible) {
		this.mNotificationEligible = isNotificationEligible;
	}

	/**
	 * Get IsMultimodale
	 * 
	 * @return true if the step is multimodale, otherwise false
	 */
	public boolean isMultimodale() {
		return mIsMultimodale;
	}
	
	
	/**
	 * Set if this step is multimodale
	 * 
	 * @param isMultimodale true if the step is multimodale, otherwise false
	 */
	@JsonProperty("isMultimodale")
	public void setIsMultimodale(boolean isMultimodale) {
		this.mIsMultimodale = isMultimodale;
	}
	
	/**
	 * Get IsJetlag
	 * 
	 * @return true if the step have a jetlag, otherwise false
	 */
	public boolean isJetlag() {
		return mJetlag;
	}
	
	
	/**
	 * Set if this step have a jetlag
	 * 
	 * @param jetlag true if the step have a jetlag, otherwise false
	 */
	@JsonProperty("jetlag")
	public void setIsJetlag(boolean jetlag) {
		this.mJetlag = jetlag;
	}
	
	/**
	 * Get idActivity
	 * 
	 * @return id activity
	 */
	public int getIdActivity() {
		return mIdActivity;
	}
	
	
	/**
	 * Set idActivity
	 * 
	 * @param idActivity the idActivity is set with the given int
	 */
	@JsonProperty("idActivity")
	public void setIdActivity(int idActivity) {
		this.mIdActivity = idActivity;
	}


// ====================================================================================================================
// PARCELABLE INTERFACE
// ====================================================================================================================

	@Override
	public int describeContents() {
		return 0;
	}

	/** Constructor for parcelable */
	private Step(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them. Adding, removing or
		// moving one field on either side shifts every later read.
		this.mDirection		  = in.readString();
		this.mStepDuration    = in.readInt();
		this.mStepMode 		  = in.readString();
		// The enum travels as a Serializable and is cast back on read. Null is written and read
		// back as null.
		this.mStepType		  = (StepType) in.readSerializable();
		this.mDepatureStop    = in.readParcelable(Stop.class.getClassLoader());
		this.mArrivalStop     = in.readParcelable(Stop.class.getClassLoader());
		// The three lists are read as messages, reservations, then services, which is not their
		// declaration order. Keep this matched to writeToParcel.
		in.readTypedList(mMessagesList, Message.CREATOR);
		in.readTypedList(mReservationsList, Reservation.CREATOR);
		in.readTypedList(mOnBoardServicesList, BoardService.CREATOR);
		this.mCirculation     = in.readString();
		// Booleans travel as one byte, 1 for true and 0 for false, and only 1 reads back as true.
		this.mIsLast	 	  = in.readByte() == 1;
		this.mIdActivity 	  = in.readInt();
		this.mNotificationEligible = in.readByte() == 1;
		this.mModeCode        = in.readString();	
		this.mIsMultimodale   = in.readByte() == 1;
		this.mDirectionCity   = in.readString();
		this.mDistance        = in.readInt();
		this.mTransportName    = in.readString();
		this.mCorrDelay    = in.readInt();
		this.mJetlag        = in.readByte() == 1;
		this.mFullDirection = in.readString();
		
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format that the Parcel constructor reads back.
		dest.writeString(this.mDirection);
		dest.writeInt(this.mStepDuration);
		dest.writeString(this.mStepMode);
		dest.writeSerializable(this.mStepType);
		dest.writeParcelable(this.mDepatureStop, 0);
		dest.writeParcelable(this.mArrivalStop, 0);
		dest.writeTypedList(this.mMessagesList);
		dest.writeTypedList(this.mReservationsList);
		dest.writeTypedList(this.mOnBoardServicesList);
		dest.writeString(this.mCirculation);
		dest.writeByte((byte) (this.mIsLast ? 1 : 0) );
		dest.writeInt(this.mIdActivity);
		dest.writeByte((byte) (this.mNotificationEligible ? 1 : 0) );
		dest.writeString(this.mModeCode);
		dest.writeByte((byte) (this.mIsMultimodale ? 1 : 0) );
		dest.writeString(this.mDirectionCity);
		dest.writeInt(this.mDistance);
		dest.writeString(this.mTransportName);
		dest.writeInt(this.mCorrDelay);
		dest.writeByte((byte) (this.mJetlag ? 1 : 0) );
		dest.writeString(this.mFullDirection);
	}

	
	/**
	 * Creator required by Parcelable. It delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<Step> CREATOR = new Parcelable.Creator<Step>() {
        @Override
        public Step createFromParcel(Parcel in) {
            return new Step(in);
        }

        @Override
        public Step[] newArray(int size) {
            return new Step[size];
        }
    };
}
