/*
 * Backs a station autocomplete list: the adapter shows a list of EntryPoint rows, and its
 * StandardFilter rebuilds that list from its own copy on each query. performFiltering splits the
 * copied entries into a starts-with group, a containing group and a foreign group. It sorts and
 * caps each group and adds header rows with id -2, or a single id -3 row when foreign stations are
 * hidden. publishResults then replaces the displayed rows through setContents, and row clicks are
 * forwarded to a weakly held SuggestionClickListener. filterString and startFilterString are
 * separate text matchers that normalize both strings and treat saint, sainte, st and ste spellings
 * specially.
 */
package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.util.StringOperation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Easy and efficient way to create an awesome Filtered List Adapter using view-object pattern
 *
 */
public class FilterableEfficientListAdapter extends EfficientListAdapter<EntryPoint> implements Filterable {

	/**
	 * Receives the EntryPoint at the clicked position, which can be a header row because headers
	 * live in the same list.
	 */
	public interface SuggestionClickListener{
		void onItemClick(EntryPoint suggestion);
	}

	/**
	 * performFiltering reads this on each run, so a change takes effect on the next filter pass,
	 * not on rows already shown.
	 */
	private boolean mIsShowingForeignStations;

	/**
	 * Holds the list given to the superclass constructor; setContents edits it in place and the
	 * click handler reads clicked items from it.
	 */
	private List<EntryPoint> mList;

	/**
	 * When false, entries whose uic is "city0000" are left out of every group and the all-stations
	 * re-sort is skipped.
	 */
	private boolean mDisplayingAllStationsEntry;

	/**
	 * Held weakly, so the caller must keep its own strong reference or clicks stop being reported.
	 */
	private WeakReference<SuggestionClickListener> mListener;

	private StandardFilter mFilter;

	/**
	 * reduceList applies this cap to each group separately; header rows are added after the cut
	 * and do not count toward it.
	 */
	private final int MAX_RESULTS_NUMBER = 10;

	public FilterableEfficientListAdapter(Context context, int elementResLayoutId,
			Class<? extends AbstractViewHolder<EntryPoint>> viewHolderClass, List<EntryPoint> list, boolean
			isShowingForeignStations, boolean displayAllStationsEntry)
	{
		super(context, elementResLayoutId, viewHolderClass, list);
		mList = list;
		// The filter copies the list now, so later edits made by setContents do not change what is
		// searched; use updateFilter to replace the source.
		mFilter = new StandardFilter(list);
		this.mDisplayingAllStationsEntry = displayAllStationsEntry;
		setShowingForeignStations(isShowingForeignStations);
	}

	public Filter getFilter() {
		return mFilter;
	}

	public void setContents(List<EntryPoint> list){
		// Clears the list even when the argument is null, but notifyDataSetChanged runs only for a
		// non-null list.
		mList.clear();
		if(list!=null){
			mList.addAll(list);
			notifyDataSetChanged();
		}
	}

	/**
	 * The parameter shadows the field; only the filter's source copy changes, and displayed rows
	 * stay until the next filter run.
	 */
	public void updateFilter(List<EntryPoint> mList){
		if(mFilter!=null){
			mFilter.setList(mList);
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent){

		View v = super.getView(position, convertView, parent);

		// A new listener is attached on every call, replacing any left on a recycled view; it
		// reports whatever mList holds at this position when clicked.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener!=null && mListener.get()!=null)
					mListener.get().onItemClick(mList.get(position));
			}
		});

		return v;
	}


	/**
	 * Both strings go through StringOperation.transform, lose non-ASCII characters and are
	 * lowercased; a plain containment match returns true, otherwise the fallbacks below decide.
	 */
	public boolean filterString(EntryPoint entryPoint, String originalValue){

		boolean toReturn = true;

		String checkString = StringOperation.transform(entryPoint.toString(), 16);
		originalValue = StringOperation.transform(originalValue, 16);

		checkString = checkString.toString().replaceAll("[^\\p{ASCII}]", "").toLowerCase();
		originalValue = originalValue.toString().replaceAll("[^\\p{ASCII}]", "").toLowerCase();

		if(!checkString.contains(originalValue.toLowerCase())){

			// A whole-word "saint" or "sainte" query also accepts a name whose first "st" starts
			// the name or follows a non-letter, and is followed by a non-letter. That following
			// character is checked only when at least two characters come after "st". Example:
			// "gare st malo" has "st" at index 5 between spaces, so it matches; "aster" fails
			// because "a" precedes "st".
			if(originalValue.toLowerCase().equals("saint") || originalValue.toLowerCase().equals("sainte")){
				Pattern pattern = Pattern.compile("[^a-z]");

				boolean indexBoolean = false;
				boolean indexSup = false;
				if(checkString.indexOf("st")<=0){
					indexBoolean = true;
				}

				if(checkString.indexOf("st")+3>=checkString.length()){
					indexSup = true;
				}
				if(checkString.indexOf("st")>=0 && (indexBoolean || pattern.matcher(String.valueOf(checkString.charAt(checkString.indexOf("st")-1))).matches()) && (indexSup || pattern.matcher(String.valueOf(checkString.charAt(checkString.indexOf("st")+2))).matches())){
					toReturn = true;
				}else{
					toReturn = false;
				}
			}else if(originalValue.toLowerCase().equals("st") || (originalValue.toLowerCase().equals("ste") && (checkString.contains("saint") || checkString.contains("sainte")))){
				return true;
			}else if(checkString.replaceAll("-","").replaceAll(" ","").contains(originalValue.replaceAll("-","").replaceAll(" ","").toLowerCase())){
				return true;
			}else if(checkString.replaceAll("-","").replaceAll(" ","").contains(
					originalValue
							.replaceAll("-","")
							.replaceAll(" ","")
							.replace("saint", "st").toLowerCase())){
				return true;
			}else
				toReturn = false;
		}

		return toReturn;
	}


	/**
	 * Hyphens in the name become spaces. A chain of exclusions then keeps the saint, sainte, st
	 * and ste forms from matching each other's names before any containment test, and the first
	 * branch that applies decides the result.
	 */
	public boolean startFilterString(EntryPoint entryPoint, String originalValue){

		boolean toReturn = false;

		String checkString = StringOperation.transform(entryPoint.toString(), 16);
		originalValue = StringOperation.transform(originalValue, 16);

		checkString = checkString.toString().replaceAll("[^\\p{ASCII}]", "").toLowerCase();
		originalValue = originalValue.toString().replaceAll("[^\\p{ASCII}]", "").toLowerCase();

		checkString = checkString.replaceAll("-", " ");

		// Example: the query "saint" against "sainte marie" gives false here, even though the name
		// contains "saint".
		if(originalValue.equals("saint") && checkString.startsWith("sainte")){
			toReturn = false;
		} else if((originalValue.equals("sainte") && checkString.startsWith("st"))){
			toReturn = false;
		} else if(originalValue.startsWith("ste") && !checkString.startsWith("ste")){
			toReturn = false;
		} else if(originalValue.startsWith("st") && checkString.startsWith("sainte")){
			toReturn = false;
		} else if(originalValue.startsWith("ste-") && checkString.startsWith("st e")){
			toReturn = false;
		} else if(originalValue.startsWith("st-") && checkString.startsWith("sainte e")){
			toReturn = false;
		} else if(originalValue.startsWith("st-") && checkString.equals("saintes")){
			toReturn = false;
		} else if(checkString.contains(originalValue.toLowerCase())){
			toReturn = true;

		}else if(originalValue.toLowerCase().startsWith("saint") || originalValue.toLowerCase().startsWith("sainte")){
			Pattern pattern = Pattern.compile("[^a-z]");

			boolean indexBoolean = false;
			boolean indexSup = false;
			if(checkString.indexOf("st")<=0){
				indexBoolean = true;
			}
			if(checkString.indexOf("st")+3>=checkString.length()){
				indexSup = true;
			}
			if(checkString.indexOf("st")>=0 && (indexBoolean || pattern.matcher(String.valueOf(checkString.charAt(checkString.indexOf("st")-1))).matches()) && (indexSup || pattern.matcher(String.valueOf(checkString.charAt(checkString.indexOf("st")+2))).matches())){
				toReturn = true;
			}else{
				toReturn = false;
			}
		}else if(!originalValue.toLowerCase().startsWith("st")
				&& (!originalValue.toLowerCase().startsWith("ste") || !checkString.contains("saint") && !checkString.contains("sainte"))){
			if(!checkString.replaceAll("-","").replaceAll(" ","").startsWith(originalValue.toLowerCase())){
				if(!checkString.toLowerCase()
						.startsWith(originalValue.replaceAll(" ","").replaceAll("-","").toLowerCase())){
					if(checkString.replaceAll("-","").replaceAll(" ","").contains(originalValue.replaceAll("-","").replaceAll(" ","").toLowerCase())){
						toReturn = true;
					}else{
						toReturn = false;
					}
				}else
					toReturn = false;
			}else
				toReturn = false;
		}else{
			// Queries starting with "st" that no earlier branch decided are accepted.
			toReturn = true;
		}
		return toReturn;
	}


	/**
	 * Replaces any previous listener.
	 */
	public void setSuggestionClickListener(SuggestionClickListener c){
		this.mListener = new WeakReference<SuggestionClickListener>(c);
	}

	/**
	 * Android runs performFiltering on a worker thread and publishResults on the UI thread.
	 */
	private final class StandardFilter extends Filter {

		List<EntryPoint> mOriginalList;
		private WeakReference<OnFilteringCompletedListener> mOnFilteringCompletedListener = new
				WeakReference<FilterableEfficientListAdapter.OnFilteringCompletedListener>(null);

		/**
		 * Copying keeps filter output, headers included, from being written back into the search
		 * source by setContents.
		 */
		public StandardFilter(List<EntryPoint> list) {
			mOriginalList = new ArrayList<EntryPoint>(list);
		}

		public void setList(List<EntryPoint> list){
			mOriginalList = new ArrayList<EntryPoint>(list);
		}

		@Override
		public FilterResults performFiltering(CharSequence constraint) {

			if(constraint == null)
				constraint = new String();

			String originalValue = new String(constraint.toString());

			List<EntryPoint> foreignEntriesList = new ArrayList<EntryPoint>();
			List<EntryPoint> entriesList = new ArrayList<EntryPoint>();
			List<EntryPoint> containingPatternEntriesList = new ArrayList<EntryPoint>();
			FilterResults results = new FilterResults();

			for(EntryPoint entryPoint : mOriginalList){
				// No entry is tested against the query here. The uic decides domestic or foreign,
				// and isAutocompleteStartsWith picks between the two domestic groups.
				if(entryPoint.getUic().equalsIgnoreCase("city0000") || entryPoint.getUic().startsWith("87")){
					if(entryPoint.isAutocompleteStartsWith() && (!entryPoint.getUic().equalsIgnoreCase("city0000") || mDisplayingAllStationsEntry)){
						// Changes the shared EntryPoint: the first case-insensitive occurrence of
						// the query, spaces removed, is replaced by bold tags around the query
						// passed through UIUtils.capitalizeFirstLetter. Pattern.quote and
						// Matcher.quoteReplacement keep regex characters and "$" literal.
						entryPoint.setDisplayableName(entryPoint.toString().
								replaceFirst(
										"(?i:"+Pattern.quote(originalValue.replaceAll(" ", ""))+")",
										Matcher.quoteReplacement("<b>"+UIUtils.capitalizeFirstLetter(originalValue.replaceAll(" ", ""))+"</b>")));
						entriesList.add(entryPoint);

					} else if(!entryPoint.isAutocompleteStartsWith() && (!entryPoint.getUic().equalsIgnoreCase("city0000") || mDisplayingAllStationsEntry)){
						containingPatternEntriesList.add(entryPoint);
					}

				}else{
					foreignEntriesList.add(entryPoint);
				}

			}

			// Sorting before trimming makes the cap keep the alphabetically first entries.
			sortAlphabetical(entriesList);
			sortAlphabetical(containingPatternEntriesList);
			sortAlphabetical(foreignEntriesList);

			if(mDisplayingAllStationsEntry){
				// This re-sort places each "(toutesgares)" search name directly above its plain
				// counterpart.
				sortInOrderToGetAllStationsOnTop(entriesList);
			}

			// The header goes in after reduceList, so the group holds up to ten entries plus the
			// header.
			if(!entriesList.isEmpty()) {
				EntryPoint markupFirst = new EntryPoint();
				markupFirst.setId(-2);
				markupFirst.setName("Commençant par :");
				entriesList = reduceList(entriesList);
				entriesList.add(0, markupFirst);
			}

			// This is the index just past the starts-with group, which is the current end of the
			// list.
			int sizeStartingWith = entriesList.size();

			if(!containingPatternEntriesList.isEmpty()){
				EntryPoint markupSecond = new EntryPoint();
				markupSecond.setId(-2);
				markupSecond.setName("Contenant :");
				entriesList.add(sizeStartingWith, markupSecond);

				if(mDisplayingAllStationsEntry){
					sortInOrderToGetAllStationsOnTop(containingPatternEntriesList);
				}

				containingPatternEntriesList = reduceList(containingPatternEntriesList);
				entriesList.addAll(containingPatternEntriesList);
			}

			if(!foreignEntriesList.isEmpty()){
				if(isShowingForeignStations()){
					EntryPoint markup = new EntryPoint();
					markup.setId(-2);
					markup.setName("Gares à l'étranger");
					entriesList.add(markup);

					if(mDisplayingAllStationsEntry){
						sortInOrderToGetAllStationsOnTop(foreignEntriesList);
					}

					foreignEntriesList = reduceList(foreignEntriesList);
					entriesList.addAll(foreignEntriesList);
				}else{
					// With foreign stations hidden, one id -3 row stands in for the whole foreign
					// group.
					EntryPoint markup = new EntryPoint();
					markup.setId(-3);
					markup.setName("Afficher les gares à l'étranger");
					entriesList.add(markup);
				}
			}


			results.count = entriesList.size();
			results.values = entriesList;

			return results;
		}

		/**
		 * When trimming, this returns a subList view backed by the given list, not a copy.
		 */
		public List<EntryPoint> reduceList(List<EntryPoint> entries){
			if(entries.size() > MAX_RESULTS_NUMBER)
				return entries.subList(0, MAX_RESULTS_NUMBER);
			else
				return entries;
		}

		public void sortAlphabetical(List<EntryPoint> entrieList){
			//sort alphabetical
			Collections.sort(entrieList, new Comparator<EntryPoint>() {
				public int compare(EntryPoint lhs, EntryPoint rhs) {
					return lhs.getSearchName().toLowerCase().compareTo(rhs.getSearchName().toLowerCase());
				};
			});
		}

		public void sortInOrderToGetAllStationsOnTop(List<EntryPoint> entriesList){
			Collections.sort(entriesList, new Comparator<EntryPoint>() {
				public int compare(EntryPoint e1, EntryPoint e2) {

					int toReturn = 0;

					// Null entries or names fall back to EntryPoint.compareTo, and two null
					// entries compare as 0.
					if(e1==null || e2==null || e1.getSearchName()==null || e2.getSearchName()==null){
						if (e1!=null){
							toReturn = e1.compareTo(e2);
						}else if (e2!=null){
							toReturn = e2.compareTo(e1);
						}
					}else{
						String searchName1 = e1.getSearchName().replace("(toutesgares)", "");
						String searchName2 = e2.getSearchName().replace("(toutesgares)", "");

						if(searchName1.equals(searchName2)){
							// When names are equal after "(toutesgares)" is removed, the longer
							// one sorts first. Example: "paris(toutesgares)" and "paris" both
							// reduce to "paris", and the first is longer, so the result is -1.
							toReturn = (e1.getSearchName().length() > e2.getSearchName().length() ? -1: (e1.getSearchName().length() < e2.getSearchName().length() ? 1 : 0));
						}else{
							toReturn = searchName1.compareTo(searchName2);
						}
					}

					return toReturn;
				}

			});
		}

		@Override
		public void publishResults(CharSequence constraint, FilterResults results) {
			setContents((List<EntryPoint>)results.values);
			notifyDataSetChanged();
		}

		/**
		 * Requires the search name to contain value, then runs filterString on originalValue, with
		 * spaces removed for "st " or "ste " prefixes. On success it sets the displayable name
		 * with value bolded.
		 */
		public boolean matches(EntryPoint entryPoint, CharSequence value, String originalValue){
			boolean matches = false;

			if(entryPoint.getSearchName()!=null && entryPoint.getSearchName().contains(value.toString())){
				String filterValue = originalValue;

				if(originalValue.startsWith("st ") || originalValue.startsWith("ste ")){
					filterValue = originalValue.replaceAll(" ", "");
				}

				if(filterString(entryPoint, filterValue)){
					if(value.toString().matches("st")){
						if(entryPoint.toString().toLowerCase().contains("saint"))
							entryPoint.setDisplayableName(UIUtils.boldSequence(entryPoint.toString(), "saint"));
						else
							entryPoint.setDisplayableName(UIUtils.boldSequence(entryPoint.toString(), value.toString()));

						entryPoint.setDisplayableName(UIUtils.boldSequence(entryPoint.toString(), value.toString()));
					}else{
						entryPoint.setDisplayableName(UIUtils.boldSequence(entryPoint.toString(), value.toString()));
					}

					matches = true;
				}
			}
			return matches;
		}

	}

	/**
	 * performFiltering reads this to choose between the foreign group and the single id -3 row.
	 */
	public boolean isShowingForeignStations() {
		return mIsShowingForeignStations;
	}

	public void setShowingForeignStations(boolean mIsShowingForeignStations) {
		this.mIsShowingForeignStations = mIsShowingForeignStations;
	}

	public interface OnFilteringCompletedListener{
		void onFilterCompleted(int resultsCount);
	}


};
