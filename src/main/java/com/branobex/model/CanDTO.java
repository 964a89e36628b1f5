/*
 * Plain bean for one catalogue product, Serializable so it can be put into an Intent extra or a
 * Bundle.
 */
package com.branobex.model;

import java.io.Serializable;

/**
 * A water can product of the catalogue. A special price of 0 means no offer.
 */
public class CanDTO implements Serializable {
    private int id;
    private String name;
    /**
     * Prices are doubles, so sums of them carry binary rounding, e.g. 0.1 + 0.2 gives
     * 0.30000000000000004.
     */
    private double price;
    private double special;
    private String image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getSpecial() {
        return special;
    }

    public void setSpecial(double special) {
        this.special = special;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
