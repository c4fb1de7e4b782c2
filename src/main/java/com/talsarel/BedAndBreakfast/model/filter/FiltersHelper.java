/*
 * Keeps one static cached list of saved filter states and stores it as a single Java-serialized
 * file in the settings directory. getFilterStateList always reloads from the file, while
 * isUniqueFilterState and overwriteFilterStateByName load only when nothing is cached. Add, remove
 * and overwrite change the cached list and then write the whole list back through
 * saveFilterStateList. Each method creates the shared lock on first use before synchronizing on
 * it. After each load, the entry named by a localized label is moved to the front of the list.
 */
package com.talsarel.BedAndBreakfast.model.filter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class FiltersHelper {

	private static final String LOG_TAG = FiltersHelper.class.toString();

	private static final String C_2013_1_FILTER_STATES_FILE = "/anwbk2014_filterStates.bin";
	
	/**
	 * Replaced as a whole whenever the file is read successfully.
	 */
	private static ArrayList<FilterState> filterStatesList;
	private static Object filterStatesListLockObject;
	private static String labelLoadLastFilter;

    public static boolean saveFilterStateList(Context context, ArrayList<FilterState> filterStateList) {
    	boolean result = false;
    	// A null list counts as success and nothing is written.
    	if (filterStateList==null) { return true; }
    	
		try {
	    	File root = new File(Utils.getSettingsDir(context));
	        // If the settings directory is not writable, an error is logged and false is returned
	        // without touching the file.
	        if (root.canWrite()) {
	        	if (filterStatesListLockObject == null) {
	        		filterStatesListLockObject = new Object();
	        	}
	    	    synchronized (filterStatesListLockObject) {
		        	File file = new File(root, FiltersHelper.C_2013_1_FILTER_STATES_FILE);
					// The old file is deleted and recreated so that the full current list replaces
					// it.
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
			        ObjectOutput out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			        try {
			        	// The list is written as one ArrayList object, which is what
			        	// getFilterStateListFromFile casts back to. Every element and its maps
			        	// must be serializable.
			        	out.writeObject(filterStateList);
			        }
			        finally {
			        	out.close();
					}
		        }
	        } else {
	        	Log.e(LOG_TAG, "ERROR: saveFilterStateList; CAN'T WRITE TO EXTERNAL STORAGE");
	        	return result;
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
		
		return true;
    }
    
    public static boolean addFilterState(Activity context, FilterState fs) {
    	ArrayList<FilterState> filterList = FiltersHelper.getFilterStateList(context);
    	
    	// A duplicate name returns false without changing or saving anything.
    	if (FiltersHelper.isUniqueFilterState(context, fs)) {
    		// The creation date is stamped here, and compareTo needs it to be non-null.
    		fs.creationDate = new Date();
			if (filterStatesListLockObject == null) {
				filterStatesListLockObject = new Object(); 
			}
    	    synchronized (filterStatesListLockObject) {
    	    	filterList.add(fs);
	        }
    		// filterList and filterStatesList refer to the same cached list, so the new entry is
    		// part of what gets saved.
    		boolean resSaving = FiltersHelper.saveFilterStateList(context, filterStatesList);
    		return resSaving;
    	}
  	
    	return false;
    }
    
    public static boolean removeFilterState(Activity context, FilterState fs) {
    	ArrayList<FilterState> filterList = FiltersHelper.getFilterStateList(context);
		if (filterStatesListLockObject == null) {
			filterStatesListLockObject = new Object(); 
		}
		synchronized (filterStatesListLockObject) {
    	    // Removal uses FilterState.equals, so the first entry with the same name is dropped.
    	    // If nothing matches, the list is unchanged but is still saved.
    	    filterList.remove(fs);
        }
		
		boolean resSaving = FiltersHelper.saveFilterStateList(context, filterStatesList);
		return resSaving;
    }
    
    public static boolean isUniqueFilterState(Activity context, FilterState fs) {
    	if (filterStatesList  == null) {
    		getFilterStateList(context);
    	}
    	if (filterStatesListLockObject == null) {
    		filterStatesListLockObject = new Object();
    	}
    	
		synchronized (filterStatesListLockObject) {
	    	for (FilterState filterState:filterStatesList ) {
	    		// Matching is by name only, and every cached entry needs a non-null name.
	    		if (filterState.name.equals(fs.name)) {
	    			return false;
	    		}
	    	}
		}
		return true;
    }
    
    public static void overwriteFilterStateByName(Activity context, String fsName, FilterState fs) {
    	if (filterStatesList  == null) {
    		FiltersHelper.getFilterStateList(context);
    	}
    	if (filterStatesListLockObject == null) {
    		filterStatesListLockObject = new Object();
    	}
    	
		synchronized (filterStatesListLockObject) {
	    	// Every entry with the given name is removed. fs is then appended at the end, so it
	    	// does not keep the old position.
	    	for (Iterator<FilterState> it = filterStatesList.iterator(); it.hasNext(); ) 
	    	{
	    		FilterState filterState = it.next();
	    	    if (filterState.name.equals(fsName)) {
	    	        it.remove();
	    	    }
	    	}

			filterStatesList.add(fs);
		}

		// The save result is ignored.
		FiltersHelper.saveFilterStateList(context, filterStatesList);
    }
    
    public static ArrayList<FilterState> getFilterStateList(Activity context) {
    	// This reloads from the file on every call. If the file is missing or unreadable, whatever
    	// is already cached is kept.
    	FiltersHelper.getFilterStateListFromFile(context);
    	if (filterStatesListLockObject == null) {
    		filterStatesListLockObject = new Object();
    	}
    	
		synchronized (filterStatesListLockObject) {
			// With no file and no cache, an empty list is created so callers never receive null.
			if (filterStatesList == null) {
				filterStatesList = new ArrayList<>();
			}
		}
		return filterStatesList;
    }
    
    public static void getFilterStateListFromFile(Activity context) {
    	File root = new File(Utils.getSettingsDir(context));
    	if (filterStatesListLockObject == null) {
    		filterStatesListLockObject = new Object();
    	}
    	
    	synchronized (filterStatesListLockObject) {
	    	if (root.canRead()){
	    		try {
					if (root.exists()) {
						File file = new File(root  + FiltersHelper.C_2013_1_FILTER_STATES_FILE);
						if (file.exists()) {
							// If reading fails, the error is logged and the cache keeps its
							// previous value.
							InputStream istream = new FileInputStream(file);
							InputStream buffer = new BufferedInputStream(istream);
							ObjectInput input = null;
							try{
								input = new ObjectInputStream (buffer);
								//deserialize the List
					            filterStatesList = (ArrayList<FilterState>)input.readObject();
							}
							finally {
								if (input != null) {
									input.close();
								}
								buffer.close();
					            istream.close();				
							}
						} 
					}
				}
				catch(ClassNotFoundException ex){
					Log.e(LOG_TAG, "Cannot perform input. Class not found.", ex);
				}
				catch(IOException ex){
					Log.e(LOG_TAG, "Cannot perform input.", ex);
				}
			}		
			// system-specific last filter state moves to the first position of filterStatesList:
			if (FiltersHelper.labelLoadLastFilter == null) {
				// The label is resolved from resources once and then reused.
				FiltersHelper.labelLoadLastFilter = context.getResources().getString(R.string.filter_save_box_use_last_filter_1);
			}
			if ((filterStatesList != null) && (filterStatesList.size() > 0)) {
				FilterState fsMostRecent = null;
				// Every entry carrying the label is removed. If several match, only the last one's
				// clone is kept.
				for (Iterator<FilterState> it = filterStatesList.iterator(); it.hasNext(); )		
				{
					FilterState fs = it.next();
					if (fs.name != null && fs.name.equals(labelLoadLastFilter)) {
						fsMostRecent = (FilterState)fs.clone();
						it.remove();
					}
				}		
				if (fsMostRecent != null) {
					// The rest of the list is copied, cleared and re-added behind the labelled
					// entry. For example, [A, Last, B] becomes [Last, A, B].
					ArrayList<FilterState> filterStatesListTemp = new ArrayList<FilterState>(filterStatesList);
					filterStatesList.clear();
					filterStatesList.add(0, fsMostRecent);
					filterStatesList.addAll(filterStatesListTemp);
				}
			}
		}
    }

}
