/*
 * Keeps a product-details string and four separate note fields, and decides whether any note is
 * present and which one to show. A note counts only when it is non-null, not blank after trimming,
 * and not the literal text "null".
 */
package com.weldevex.missions.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductDetails {
    private String productDetails;

    private String userNotes;
    private String requestNotes;

    private String originalNote;

    private String note;

    public String getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(String productDetails) {
        this.productDetails = productDetails;
    }

    public String getUserNotes() {
        return userNotes;
    }

    public void setUserNotes(String userNotes) {
        this.userNotes = userNotes;
    }

    public String getRequestNotes() {
        return requestNotes;
    }

    public void setRequestNotes(String requestNotes) {
        this.requestNotes = requestNotes;
    }

    public String getOriginalNote() {
        return originalNote;
    }

    public void setOriginalNote(String originalNote) {
        this.originalNote = originalNote;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * True if any of userNotes, requestNotes, note or originalNote passes that test; e.g.
     * userNotes="  " and note="null" with the others null gives false.
     */
    public boolean areNotesAdded() {
        return (userNotes != null && userNotes.trim().length() > 0
                && !userNotes.equals("null")) ||
                (requestNotes != null && requestNotes.trim().length() > 0
                        && !requestNotes.equals("null")) ||
                (note != null && note.trim().length() > 0
                        && !note.equals("null")) ||
                (originalNote != null && originalNote.trim().length() > 0
                        && !originalNote.equals("null"));
    }

    /**
     * Picks in a fixed order: userNotes when the flag is true and it is non-blank, then note, then
     * originalNote, else null. The userNotes branch accepts the text "null", and requestNotes is
     * never returned, so areNotesAdded can be true while this gives null, e.g. when only
     * requestNotes is set.
     */
    public String getNotes(boolean userNotes) {
        if (userNotes
                && this.userNotes != null
                && this.userNotes.trim().length() > 0) {
            return this.userNotes;
        }
        else if (note != null
                && note.trim().length() > 0
                && !note.equals("null")) {
            return this.note;
        }
        else if (originalNote != null
                && originalNote.trim().length() > 0
                && !originalNote.equals("null")) {
            return this.originalNote;
        }
        return null;
    }
}
