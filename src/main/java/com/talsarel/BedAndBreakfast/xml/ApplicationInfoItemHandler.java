/*
 * Reads application entries out of an XML document through SAX callbacks and collects them into a
 * list. startDocument creates the first entry, and the element callbacks raise or clear one flag
 * per field tag and one for the enclosing android element. characters appends text to the current
 * entry's matching field, but only while inside android. Each closing application tag stores the
 * entry if it has a title and starts a new one. The list is read through getParsedData once
 * parsing ends.
 */
package com.talsarel.BedAndBreakfast.xml;

import com.talsarel.BedAndBreakfast.model.ApplicationInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ApplicationInfoItemHandler extends DefaultHandler {
    
    // ===========================================================
    // Fields
    // ===========================================================

	// The parsed ApplicationInfo data structure
	public ApplicationInfo applicationInfoItem = null;
    
    // The parsing status variable
    public boolean putItemInList = false;
    
    // The list containing all the ApplicationInfo entries
    public ArrayList<ApplicationInfo> applicationInfoItemList = new ArrayList<ApplicationInfo>();

    /**
     * Holds the latest text chunk; only characters reads or writes it.
     */
    private String tempString;

    // The parser status variables
    private boolean inAndroid = false;
    /**
     * Each flag is set on its opening tag and cleared on its closing tag. characters tests them in
     * the order storeUrl, title, imageUrl, launchUrl, so if two were set at once the earlier one
     * gets the text.
     */
    private boolean inStoreUrl = false;
    private boolean inTitle = false;
    private boolean inImageUrl = false;
    private boolean inLaunchUrl = false;
    
	// TAGS
	private static final String ANDROID = "android";
	/**
	 * Only the closing application tag acts, committing the entry; its opening tag is ignored.
	 */
	private static final String APPLICATION = "application";
	private static final String STORE_URL = "storeUrl";
	private static final String TITLE = "title";
	private static final String IMAGE_URL = "imageUrl";
	private static final String LAUNCH_URL = "launchUrl";
    
    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public ArrayList<ApplicationInfo> getParsedData() {
        // Returns the same list the handler fills, so it is complete only after endDocument.
        return this.applicationInfoItemList;
    }
    
    // ===========================================================
    // Methods
    // ===========================================================
    @Override
    public void startDocument() throws SAXException {
    	// The first entry must exist before any text arrives; otherwise the field writes in
    	// characters would hit a null entry.
    	applicationInfoItem = new ApplicationInfo();
    }

    @Override
    public void endDocument() throws SAXException {
        // Do nothing
    }

    /** Gets be called on opening tags like:
     * <item id="0">
     * Can provide attribute(s), when xml was like:
     * <item id="0"> */
    @Override
    public void startElement(String namespaceURI, String localName,
              String qName, Attributes atts) throws SAXException {
        // Matching uses localName, which the parser fills only when it processes namespaces.
        if (localName.equals(ANDROID)) {
        	// Text is captured only under android; field tags outside it set their flags but
        	// nothing is stored.
        	inAndroid = true;
        } else if (localName.equals(APPLICATION)) {
            // Do nothing
        } else if (localName.equals(STORE_URL)) {
        	inStoreUrl = true;
        } else if (localName.equals(TITLE)) {
        	inTitle = true;
        } else if (localName.equals(IMAGE_URL)) {
        	inImageUrl = true;
        } else if (localName.equals(LAUNCH_URL)) {
        	inLaunchUrl = true;
        }
    }

    /** Gets be called on closing tags like:
     * </item> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
              throws SAXException {
        if (localName.equals(ANDROID)) {
            inAndroid = false;
        } else if (localName.equals(APPLICATION)) {
        	// Closing an application commits the entry gathered since the previous one.
        	postProcessFields();
        } else if (localName.equals(STORE_URL)) {
            inStoreUrl = false;
        } else if (localName.equals(TITLE)) {
            inTitle = false;
        } else if (localName.equals(IMAGE_URL)) {
        	inImageUrl = false;
        } else if (localName.equals(LAUNCH_URL)) {
        	inLaunchUrl = false;
        }
    }

    /** Gets be called on the following structure:
     * <tag>characters</tag> */
    @Override
    public void characters(char ch[], int start, int length) {
        if (inAndroid) {
        	
            // SAX may split one element's text across several calls, which is why each field below
            // is appended to rather than replaced.
            tempString = new String(ch, start, length);
            // The new String is never null; the check only skips empty chunks.
            if (tempString != null && !(tempString.equals(""))) {
	            if (this.inStoreUrl) {
	            	if (this.applicationInfoItem.storeUrl == null) {
	            		this.applicationInfoItem.storeUrl = tempString;
	            	} else {
		            	this.applicationInfoItem.storeUrl += tempString;
	            	}
	            } else if (this.inTitle) {
	            	if (this.applicationInfoItem.title == null) {
	            		this.applicationInfoItem.title = tempString;
	            	} else {
		            	this.applicationInfoItem.title += tempString;
	            	}
	            } else if (this.inImageUrl) {
	            	if (this.applicationInfoItem.imageUrl == null) {
	            		this.applicationInfoItem.imageUrl = tempString;
	            	} else {
		            	this.applicationInfoItem.imageUrl += tempString;
	            	}
	            } else if (this.inLaunchUrl) {
	            	if (this.applicationInfoItem.launchUrl == null) {
	            		this.applicationInfoItem.launchUrl = tempString;
	            	} else {
		            	this.applicationInfoItem.launchUrl += tempString;
	            	}
                }
	            
            }
            
        }
    }
    
    private void postProcessFields() {
    	// An entry with no title is dropped along with any URLs it collected.
    	if (this.applicationInfoItem.title != null) {
	    	this.applicationInfoItemList.add(applicationInfoItem);
    	}
    	// A fresh entry keeps fields from the previous application from leaking into the next.
    	applicationInfoItem = new ApplicationInfo();
    	this.putItemInList = false;
    }
    
}
