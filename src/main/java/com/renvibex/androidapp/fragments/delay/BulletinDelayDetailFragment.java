/*
 * Shows the details of one delayed Route passed in the arguments, always using its first step. It
 * shows the departure and arrival stops, a label built from the train mode and number, and the
 * arrival date. It also shows a message about the event at the arrival stop, worded by event type.
 * The share button rebuilds the same content from HTML string resources and logs an analytics
 * event labelled with the train number. It then sends the text through an ACTION_SEND chooser
 * whose subject carries the arrival date. Fields filled in onCreateView (mName, mResultDate,
 * mDepartureName, mEvent) are reused by the click listener so the shared text matches the screen.
 */
package com.renvibex.androidapp.fragments.delay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Event;
import com.renvibex.androidlib.model.EventType;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.Step;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fragment responsible of displaying details of a selected
 * TER delay report. Displays detail of the route involved in the delay and details
 * of the event (disruption, industrial strike, incident...).
 */
public class BulletinDelayDetailFragment extends PopupFragment {

    private static final String TAG = BulletinDelayDetailFragment.class.getSimpleName();

    private TextView mDelayDetailTextView;
    private TextView mTrainDetailTextView;
    private TextView mTrainDepartureTextView;
    private TextView mTrainArrivalTextView;
    private TextView mDisruptionDetailMessage;
    private TextView mDelayDetailCommentText;
    private TextView mShareBulletinButton;

    /**
     * The route from the arguments; every displayed value is read from step 0 of it.
     */
    private Route mRoute;
    private Event mEvent;
    private String mName;
    /**
     * The arrival date formatted as two-digit day, two-digit month and four-digit year; empty
     * until onCreateView runs, then used on screen and in the share subject.
     */
    private String mResultDate = "";
    private String mDepartureName;

    /**
     * The SimpleDateFormat below has no explicit Locale and so uses the default; the annotation
     * silences the lint warning about that.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View inflated;

        // Tablet and phone layouts are inflated separately and must both contain the view ids
        // looked up below.
        if (UIUtils.isTablet(getActivity())) {
            inflated = inflater.inflate(R.layout.fragment_bulletin_detail_delay_tablet, container,
                    false);
        } else {
            inflated = inflater.inflate(R.layout.fragment_bulletin_detail_delay, container, false);
        }

        // The route must be present and have at least one step, because get(0) is used throughout.
        mRoute = getArguments().getParcelable("com.renvibex.androidapp.bulletin_detail_delay_key_params");

        mDepartureName = mRoute.getSteps().get(0).getDepatureStop().getName();
        mDelayDetailTextView = (TextView) inflated.findViewById(R.id.delayDetailTextView);
        mDelayDetailTextView.setText(String.format(getString(R.string.delayDetailTitle),
                mDepartureName, mRoute.getSteps().get(0).getArrivalStop().getName()));

        // Joins the step mode, a degree-sign number marker and the departure stop number, so mode
        // TER with number 12345 gives "TER n°12345".
        mName = mRoute.getSteps().get(0).getStepMode() + " n\u00b0"
                + mRoute.getSteps().get(0).getDepatureStop().getNumber();
        mTrainDetailTextView = (TextView) inflated.findViewById(R.id.trainDetailTextView);
        mTrainDetailTextView.setText(String.format(getString(R.string.delayDetailTrain), mName));

        mTrainDepartureTextView = (TextView) inflated.findViewById(R.id.trainDepartureTextView);
        mTrainDepartureTextView.setText(String.format(getString(R.string.delayDetailDeparture),
                mRoute.getSteps().get(0).getDepatureStop().getName()));

        mTrainArrivalTextView = (TextView) inflated.findViewById(R.id.trainArrivalTextView);
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Date d = mRoute.getArrivalDate();
        // The route's arrival date must be non-null for format() to succeed.
        mResultDate = df.format(d);
        mTrainArrivalTextView.setText(String.format(getString(R.string.delayDetailArrival),
                mResultDate, mRoute.getStringifiedArrivalDate()));

        mDisruptionDetailMessage = (TextView) inflated.findViewById(R.id.disruptionDetailMessage);
        // The event comes from the first step's arrival stop and must be non-null.
        mEvent = mRoute.getSteps().get(0).getArrivalStop().getEvent();
        String message;
        // Total and partial suppression messages take only the details, and any other event type
        // also shows the delay. Parentheses are stripped, so details "(signal failure)" become
        // "signal failure".
        if (mEvent.getEventType() == EventType.SUPPRESSION_TOTALE) {
            message = String.format(getString(R.string.delayTimeFullSuppress), mEvent.getDetails().replace("(", "")
                    .replace(")", ""));
        } else if (mEvent.getEventType() == EventType.SUPPRESSION_PARTIELLE) {
            message = String.format(getString(R.string.delayTimeHalfSuppress), mEvent.getDetails().replace("(", "")
                    .replace(")", ""));
        } else {
            message = String.format(getString(R.string.delayTime), mEvent.getDelay(), mEvent
                    .getDetails().replace("(", "")
                            .replace(")", ""));
        }
        mDisruptionDetailMessage.setText(message);

        mDelayDetailCommentText = (TextView) inflated.findViewById(R.id.delayDetailCommentText);
        // The comment string holds HTML; Html.fromHtml renders it and LinkMovementMethod makes its
        // links clickable.
        mDelayDetailCommentText.setText(Html.fromHtml(getString(R.string.delayDetailComment)));
        mDelayDetailCommentText.setMovementMethod(new LinkMovementMethod());

        mShareBulletinButton = (TextView) inflated.findViewById(R.id.shareBulletinButton);

        mShareBulletinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an HTML body from the HTML variants of the screen strings; here the event
                // details are passed with their parentheses kept.
                StringBuffer sb = new StringBuffer();

                Uri.parse("android.resource://" + getActivity().getApplicationContext().getPackageName()
                        + "/" + R.drawable.icon_grand_public_picto_mail_header);
                sb.append("<html><body>");
                sb.append(getString(R.string.delayDetailTitleHtml,
                        mDepartureName, mRoute.getSteps().get(0).getArrivalStop().getName()));
                sb.append(getString(R.string.delayDetailTrainStationHtml, mName,
                        mDepartureName));
                sb.append(getString(R.string.delayDetailArrivalHtml, mResultDate,
                        mRoute.getStringifiedArrivalDate()));
                if (mEvent.getEventType() == EventType.SUPPRESSION_TOTALE) {
                    sb.append(getString(R.string.delayTimeFullSuppress, mEvent.getDetails()));
                } else if (mEvent.getEventType() == EventType.SUPPRESSION_PARTIELLE) {
                    sb.append(getString(R.string.delayTimeHalfSuppress, mEvent.getDetails()));
                } else {
                    sb.append(getString(R.string.delayTimeHtml, mEvent.getDelay(), mEvent.getDetails()));
                }
                sb.append(getString(R.string.delayDetailCommentHtml));
                sb.append("</html></body>");

                // The event label is the train number of the first step's departure stop.
                AsyncGATracker.getInstance().trackEvent(getString(R.string.delay_category),
                        getString(R.string.delay_action),
                        mRoute.getSteps().get(0).getDepatureStop().getNumber(),
                        0);

                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // EXTRA_TEXT receives the Spanned produced by Html.fromHtml, so receiving apps
                    // get styled text instead of raw tags.
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "TER Mobile: Bulletin de retard du "
                            + mResultDate);
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
                    // createChooser always shows the app picker, titled with the share-through
                    // string.
                    startActivity(Intent.createChooser(intent,
                            getString(R.string.general_share_through)));
                } catch (Exception e) {
                }
            }
        });

        return inflated;

    }

    @Override
    public void onRefresh(boolean pullToRefresh) {
    }

    @Override
    public Universe getUniverse() {
        // No universe is tied to this screen.
        return null;
    }

}
