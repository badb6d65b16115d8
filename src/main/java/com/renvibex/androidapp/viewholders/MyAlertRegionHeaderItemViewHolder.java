/*
 * Fills a region header row with the region name in upper case. Its modify label reads OK while
 * the header is editing and the modify text otherwise, and getModifyButton hands back that label's
 * view.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.view.View;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.model.RegionHeader;

public class MyAlertRegionHeaderItemViewHolder extends AbstractViewHolder<Object>{

	@Override
	public void setContent(Resources res, int position, Object content) {
		RegionHeader header = (RegionHeader)content;
		get(R.id.regionNameTitleTextView).setText(header.getName().toUpperCase());
		if(header.isEditing()){
			get(R.id.modifiBtnTextView).setText(getContext().getString(R.string.ok));
		}else{
			get(R.id.modifiBtnTextView).setText(getContext().getString(R.string.modify_btn));
		}
	}

	public View getModifyButton(){
		return get(R.id.modifiBtnTextView).getView();
	}
	
}
