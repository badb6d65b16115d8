/*
 * Binds an InfoTraficMessage into an issue row whose text is rendered from HTML. In edit-alerts
 * mode the read and next labels give way to a switch tied to the message's registered flag;
 * otherwise the message's expanded flag sets the next label's text and arrow. That flag also
 * decides, in both modes, whether the body shows in full or cut to three lines, and nothing here
 * changes either flag.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.view.Switch;
import com.renvibex.androidlib.model.InfoTraficMessage;

public class InfoTraficIssueViewHolder extends AbstractViewHolder<InfoTraficMessage>{
	@Override
	public void setContent(Resources r, int position, final InfoTraficMessage content) {
		// hide next and read text if we are in edit mode
		if(((RootActivity)getContext()).isEditAlerts()) {
			get(R.id.readTextView).setVisibilityGone();
			get(R.id.nextTextView).setVisibilityGone();
			get(R.id.toggleAlert).setVisible();
			// Bound to this bind's message, so later switch changes update the registered flag of
			// the message shown in this row.
			Switch toggle = (Switch)get(R.id.toggleAlert).getView();
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					content.setIsRegistered(isChecked);
					
				}
			});
			toggle.setChecked(content.isRegistered());
		} else  {
			get(R.id.toggleAlert).setVisibilityGone();
			get(R.id.readTextView).setVisible();
			get(R.id.nextTextView).setVisible();

			// Expanded hides the read label and turns next into a collapse label with the up
			// triangle; collapsed shows both labels with the plain triangle.
			if(content.isExpanded()) {
				get(R.id.readTextView).setVisibilityGone();
				((TextView) get(R.id.nextTextView).setText(getContext().getString(R.string.menu_expander_collapse))
				.getView()).setCompoundDrawablesWithIntrinsicBounds(0, 0, 
						R.drawable.ico_triangle_cherry_up,0);
			} else {
				get(R.id.readTextView).setVisible();
				((TextView) get(R.id.nextTextView).setText(getContext().getString(R.string.infotrafic_next))
				.getView()).setCompoundDrawablesWithIntrinsicBounds(0, 0, 
						R.drawable.ico_triangle_cherry,0);
			}
		}
		
		
		get(R.id.infoTraficIssueTextView).setText(Html.fromHtml(content.getContent()));
		if(content.isExpanded()) {
			TextView tv = (TextView)get(R.id.infoTraficIssueTextView).getView();
			tv.setEllipsize(null);
			// Integer.MAX_VALUE lifts the line limit, while collapsed rows stop at 3 lines ending
			// in an ellipsis.
			tv.setMaxLines(Integer.MAX_VALUE);
		} else {
			TextView tv = (TextView)get(R.id.infoTraficIssueTextView).getView();
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setMaxLines(3);
		}
	}
}
