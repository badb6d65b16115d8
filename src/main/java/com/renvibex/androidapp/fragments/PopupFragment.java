package com.renvibex.androidapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Region;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is the parent class for all our popup overs
 */
public abstract class PopupFragment extends AbstractFragment {
    
    /**
     * Tag for log output from this class.
     */
    private static final String TAG = "PopupFragment";
    
    /** The code arrays for all the popup overs **/
    protected Integer[] mCodeArray;

    /**
     * The code arrays for the Popup datepickers (alerts within alerts screen)
     **/
    protected Integer[] mCodeArray2;
    
    /**
     * Third-level counterpart of mCodeArray2, filled only through setCodeArray3 as a copy of the
     * caller's array.
     */
    protected Integer[] mCodeArray3;

    /** The region arrays for all the popup overs **/
    protected String[] mRegionArray;

    /**
     * The region arrays for the Popup datepickers (alerts within alerts screen)
     **/
    protected String[] mRegionArray2;
    
    protected String[] mRegionArray3;

    /** This is the list of regions to be used for all popup overs **/
    protected ArrayList<Region> mRegionsList;

    /** This is the x-coordinate used to place our popup overs on the screen **/
    protected int mTargetX;

    /** This is the y-coordinate used to place our popup overs on the screen **/
    protected int mTargetY;
    
    /** Some Popup Overs can show multiple PopUp Overs. So we need to keep track of them **/
    protected static List<Fragment> mPopupOversList = new ArrayList<Fragment>();
    
    /** Use this constant to pass an extra indicating that we came by this PopupOver from an alert detail screen **/
    public static final String FROM_ALERT = "com.renvibex.androidapp.from.alert";
    
    /** This is a weak reference to a listener instance who wants to know when this fragment is has it's view created **/
    protected WeakReference<OnViewCreatedListener> mViewCreationListener;
    
    /** A flag that allows us to know if we have coordinates where to place this window**/
    private boolean mHasCustomPosition;
    
    /**
     * The code array that is used for all popup overs
     * 
     * @return the code array
     */
    public Integer[] getCodeArray() {
        // Reads the list held by the host activity, not mCodeArray. The fragment must be attached
        // to a RootActivity: before attach getActivity() is null and the call throws, and any
        // other host fails the cast.
        RootActivity activity = (RootActivity)getActivity();
        return activity.getListCode();
    }

    /**
     * Getter method for supplemental code arrays (used for popup overs within popup overs)
     * 
     * @return the code array
     */
    public Integer[] getCodeArray2() {
        // Returns the stored array itself, so a caller that changes its elements changes this
        // fragment's copy.
        return mCodeArray2;
    }
    
    /**
     * Setter method for supplemental code arrays (used for popup overs within popup overs)
     * @param codeArray2
     */
    public void setCodeArray2(Integer[] codeArray2) {
        if (codeArray2 != null) {
            // Copied so later writes to the caller's array do not show up here. The copy is
            // shallow, but Integer elements cannot be changed. Passing null clears the field.
            mCodeArray2 = Arrays.copyOf(codeArray2, codeArray2.length);
        }else {
            mCodeArray2 = null;
        }
    }
    
    /**
     * Getter method for supplemental code arrays (used for popup overs within popup nested popup overs or so to speak)
     * 
     * @return the code array
     */
    public Integer[] getCodeArray3() {
        return mCodeArray3;
    }
    
    /**
     * Setter method for supplemental code arrays (used for popup overs within nested popup overs)
     * @param codeArray3
     */
    public void setCodeArray3(Integer[] codeArray3) {
        if (codeArray3 != null) {
            mCodeArray3 = Arrays.copyOf(codeArray3, codeArray3.length);
        }else {
            mCodeArray3 = null;
        }
    }
    
    /**
     * Setter method for the code array used for all popup overs
     * @param codeArray
     */
    public void setCodeArray(Integer[] codeArray) {
        if (codeArray != null) {
            mCodeArray = Arrays.copyOf(codeArray, codeArray.length);
        }else {
            mCodeArray = null;
        }
    }
    
    /**
     * Getter method for supplemental region arrays (used for popup overs within popup overs)
     */
    public String[] getRegionArray3() {
        return mRegionArray3;
    }

    /**
     * Setter method for supplemental region arrays (used for popup overs within popup overs)
     * 
     * @param regionArray3
     */
    public void setRegionArray3(String[] regionArray3) {
        if (regionArray3 != null) {
            mRegionArray3 = Arrays.copyOf(regionArray3, regionArray3.length);
        } else {
            mRegionArray3 = null;
        }
    }
    
    /**
     * The region array that is used for all popup overs
     * 
     * @return the region array
     */
    public String[] getRegionArray() {
        // Same rule as getCodeArray: the fragment must be attached to a RootActivity, and
        // mRegionArray is not read here.
        RootActivity activity = (RootActivity)getActivity();
        return activity.getListRegion();
    }

    /**
     * Getter method for supplemental region arrays (used for popup overs within popup overs)
     * 
     * @return the region array
     */
    public String[] getRegionArray2() {
        return mRegionArray2;
    }

    /**
     * Setter method for supplemental region arrays (used for popup overs within popup overs)
     * 
     * @param regionArray
     */
    public void setRegionArray2(String[] regionArray) {
        if (regionArray != null) {
            mRegionArray2 = Arrays.copyOf(regionArray, regionArray.length);
        } else {
            mRegionArray2 = null;
        }
    }
    
    /** Set the listener that will be notified once this fragment is created **/
    public void setOnViewCreatedListener(OnViewCreatedListener listener) {
        // Held weakly so this fragment does not keep the listener alive. Once the listener is
        // collected, or if null was passed, onViewCreated sends no callback.
        mViewCreationListener = new WeakReference<OnViewCreatedListener>(listener);
    }

    /**
     * Getter method for our x-coordinate of the popup
     */
    public int getTargetX() {
        return mTargetX;
    }

    /**
     * Setter method for our x-coordinate
     * 
     * @param mTargetX
     */
    public void setTargetX(int mTargetX) {
        // Setting either coordinate marks the position as custom, even if the other is never set.
        // For example, setTargetX(120) alone gives the position (120, 0).
        mHasCustomPosition = true;
        this.mTargetX = mTargetX;
    }

    /**
     * Getter method for the y-coordinate of this popup
     */
    public int getTargetY() {
        return mTargetY;
    }

    /**
     * Setter method for the y-coordinate of the popup
     * 
     * @param mTargetY
     */
    public void setTargetY(int mTargetY) {
        mHasCustomPosition = true;
        this.mTargetY = mTargetY;
    }
    
    /**
     * Re-declared abstract so that every concrete popup must supply its own universe.
     */
    @Override
    public abstract Universe getUniverse();
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Call the view creation listener to notify that we now have a view
        if (mViewCreationListener != null && mViewCreationListener.get() != null) {
            // The listener gets the coordinates as they are when the view is created, which are 0,
            // 0 if no setter was called.
            mViewCreationListener.get().onViewCreated(view, mTargetX, mTargetY);
        }
    }

    public boolean hasCustomPosition() {
        return mHasCustomPosition;
    }

    /**
     * This is the only way to clear the flag. The stored coordinates keep their values.
     */
    public void setHasCustomPosition(boolean mHasCustomPosition) {
        this.mHasCustomPosition = mHasCustomPosition;
    }
    
}
