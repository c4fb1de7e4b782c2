/*
 * A pair of a variable id and a collection id that sorts in descending varId order and then in
 * descending collectionId order. Two values are equal when both ids match.
 */
package com.talsarel.BedAndBreakfast.model.filter;

public class FilterValue implements Comparable<FilterValue>  {
	public int varId;
	public int collectionId;
	
	@Override
	public int compareTo(FilterValue another) {
        if (this.varId == another.varId && this.collectionId == another.collectionId) {  
            return 0;  
        }  
        if (this.varId == another.varId) {
            // With equal varIds and collection ids 3 and 5, this returns 1 for 3, so 5 comes
            // first.
            return (this.collectionId < another.collectionId) ? 1 : -1;
        }
        return (this.varId < another.varId) ? 1 : -1;
	}
	
	@Override
	public boolean equals(Object object2) { 
		return (object2.getClass() == FilterValue.class) ? this.varId == ((FilterValue)object2).varId && this.collectionId == ((FilterValue)object2).collectionId : false; 
    }
}
