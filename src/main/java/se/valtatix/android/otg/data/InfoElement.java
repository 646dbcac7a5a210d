/*
 * Holds one titled string value for a row in InfoListAdapter, plus flags for how that row behaves.
 * InfoListAdapter picks an edit or read-only layout from isEditable and enables the row from
 * isClickable. It also styles TELEPHONE and EMAIL values and, for a telephone row, hands getNumber
 * to its listener. Edits in the text field are written back through setValue.
 */
package se.valtatix.android.otg.data;

import java.io.Serializable;

import se.valtatix.api.internal.dto.NumberDTO;

public class InfoElement implements Serializable {
    private static final long serialVersionUID = 1345345L;

    /**
     * Identifier values for the first constructor; the element only stores the chosen one and
     * returns it from getIdentifier.
     */
    public static final int MOBILE_NUMBER = 1;
    public static final int FIXED_NUMBER = 2;
    public static final int EMAIL = 3;
    public static final int DEPARTMENT = 4;
    public static final int ADDRESS = 5;
    public static final int POSTAL_CODE = 6;
    public static final int TOWN = 7;
    public static final int COUNTRY = 8;
    public static final int DESCRIPTION = 9;
    public static final int KEYWORDS = 10;
    public static final int COMPANY = 11;

    public enum Type {
        TELEPHONE, EMAIL, OTHER
    }

    private boolean mClickable = false;
    private Type mType = Type.OTHER;
    private String mTitle;
    private String mValue;
    private boolean mEditable = false;
    private boolean mModified = false;
    private int mIdentifier = 0;
    /**
     * Set by neither constructor, so it stays null until setNumber is called; a telephone row's
     * message button passes whatever is stored here, null included. Serializing succeeds only if
     * it is null or a serializable NumberDTO.
     */
    private NumberDTO mNumber;


    public InfoElement(int identifier, String title, String value, Type type, boolean editable) {
        super();
        mTitle = title;
        mValue = value;
        mType = type;
        mEditable = editable;
        mIdentifier = identifier;
    }

    /**
     * Leaves the identifier at 0 and the editable, clickable and modified flags at false, so rows
     * built this way are read-only.
     */
    public InfoElement(String title, String value, Type type) {
        super();
        mTitle = title;
        mValue = value;
        mType = type;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public String getTitle() {
        return mTitle;
    }


    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getValue() {
        return mValue;
    }

    public Type getType() {
        return mType;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public void setClickable(boolean clickable) {
        this.mClickable = clickable;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public void setModified(boolean modified) {
        this.mModified = modified;
    }

    public boolean isModified() {
        return mModified;
    }

    public int getIdentifier() {
        return mIdentifier;
    }

    public void setNumber(NumberDTO number) {
        mNumber = number;
    }

    public NumberDTO getNumber() {
        return mNumber;
    }
}
