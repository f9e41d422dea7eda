package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable snapshot of one language value handed to StatusNotifier listeners. Its parcel form holds
 * just that one string.
 */
public final class LanguageState implements Parcelable, Cloneable {

	public static final Parcelable.Creator<LanguageState> CREATOR = new Parcelable.Creator<LanguageState>() {
        public LanguageState createFromParcel(Parcel in) {
            return new LanguageState(in);
        }

        public LanguageState[] newArray(int size) {
            return new LanguageState[size];
        }
    };
	
    private final String language;
    
    public String getLanguage() {
    	return language;
    }
	
    public LanguageState(final String lang) {
        this.language = lang;
    }

    private LanguageState(final Parcel in) {
        
    	// Reads the single string that writeToParcel writes. The order and type must stay the same
    	// on both sides.
    	this.language = in.readString();
        
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(language);
    }

    @Override
    public String toString() {
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
    	return super.clone();
    }

    /**
     * Returns the hashcode of this state, derived from the language.
     */
    @Override
    public int hashCode() {
    	// A state with no language hashes as an empty one.
    	return (language == null ? 0 : language.hashCode()) + 186;
    }
    
    /**
     * Two states are equal when their languages match, both none included.
     */
    @Override
    public boolean equals(final Object o) {
    	
    	final boolean check;
    	
    	if (this == o) {
    		check = true;
    	}
    	else if (!(o instanceof LanguageState)) {
        	check = false;
    	}
    	else {

            final LanguageState other = (LanguageState) o;
            
            check = language == null ? other.language == null : language.equals(other.language);
    	
    	}
    	
    	return check;
    	
    }
}
