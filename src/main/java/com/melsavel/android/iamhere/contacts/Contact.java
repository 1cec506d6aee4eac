package com.melsavel.android.iamhere.contacts;

import java.io.Serializable;
import java.util.Objects;

/**
 * A person that a zone's message goes to: a phone contact's number, a typed number or an email address.
 */
public class Contact implements Serializable {

    private String id;
    private String name;
    private String number;
    private String email;
    private String imageUri;

    public Contact() {
    }

    /**
     * The further number of a phone contact that has several: the same person under its own id.
     */
    public Contact(Contact source, int index, String number) {
        this.id = source.id + "_" + index;
        this.name = source.name;
        this.email = source.email;
        this.imageUri = source.imageUri;
        this.number = number;
    }

    public boolean hasNumber() {
        return number != null && !number.isEmpty();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        Contact contact = (Contact) o;
        return Objects.equals(name, contact.name) && Objects.equals(number, contact.number)
                && Objects.equals(email, contact.email);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, number, email);
    }
}
