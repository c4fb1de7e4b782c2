/*
 * Node in a tree of selectable list items, each holding a link to its parent. addSelection and
 * removeSelection keep the texts of selected nodes in their ancestors' textSelectionList, walking
 * upward through parentObject. The drawable is transient, so it is not written when an object is
 * serialized.
 */
package com.talsarel.BedAndBreakfast.model;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.talsarel.framework.utils.MpwUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class InfoObject implements Serializable {

	private static final transient long serialVersionUID = -739074026925275727L;

	/**
	 * The three values used for listType.
	 */
	public static final transient int BUTTON_ITEM = 0;
	public static final transient int RADIO_ITEM = 1;
	public static final transient int CHECKABLE_ITEM = 2;

	public int id;
	public transient Drawable drawable;
	public String text;	
	public int listType;
	public String selectedText;
	public int parentId;
	public boolean checked;
	public InfoObject parentObject;
	public ArrayList<String> textSelectionList;	

	public InfoObject() { }

	public InfoObject(int id, Drawable drawable, String text, int listType, String selectedText, int parentId, InfoObject parentObject, ArrayList<String> textSelectionList) {
		this.id = id;
		this.drawable = drawable;
		this.text = text;	
		this.listType = listType;
		this.selectedText = selectedText;
		this.parentId = parentId;
		this.parentObject = parentObject;
		this.textSelectionList = textSelectionList;
	}

	/**
	 * Works only on the argument, not on this; each parent it reaches must have a non-null
	 * textSelectionList.
	 */
	public void addSelection(InfoObject infoObject) {
		if ( infoObject.parentObject != null ) {
			Log.e("InfoObject", "infoObject.parentObject.textSelectionList: " + infoObject.parentObject.textSelectionList);
			Log.e("InfoObject", "infoObject.text: " + infoObject.text);

			// The contains check keeps each text at most once in the parent's list.
			if (!infoObject.parentObject.textSelectionList.contains(infoObject.text)) {
				infoObject.parentObject.textSelectionList.add(infoObject.text);
			}

			// With C under B under A, addSelection(C) adds C's text to B's list, then recurses to
			// add B's text to A's list; A has no parent, so the walk ends there.
			if ( infoObject.parentObject.parentObject != null ) {
				addSelection(infoObject.parentObject);
			}	
		}
	}

	public void removeSelection(InfoObject infoObject) {
		if ( infoObject.parentObject != null ) {
			if (infoObject.parentObject.textSelectionList.contains(infoObject.text)) {
				infoObject.parentObject.textSelectionList.remove(infoObject.text);
			}
			// Walks upward only when the parent has no selections left: removing C's text empties
			// B's list, so B's text is removed from A's list, but if B still held other texts, A's
			// list stays as it is.
			if ( infoObject.parentObject.parentObject != null && infoObject.parentObject.textSelectionList.size() == 0 ) {
				removeSelection(infoObject.parentObject);
			}
		}
	}

	@Override
	public String toString() {
		return MpwUtils.objectToString(this);
	}
}
