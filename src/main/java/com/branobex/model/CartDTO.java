/*
 * Mutable holder for one cart or order line, filled through setters with no checks. totalPrice is
 * stored as given, and nothing here derives it from quantity and sellingPrice. Changing the
 * quantity from 1 to 3 therefore leaves the total unchanged until setTotalPrice is called.
 */
package com.branobex.model;

/**
 * A line of the cart, or of an order.
 */
public class CartDTO {
    private String key;
    private String name;
    private String modelNo;
    private double sellingPrice;
    private double actualPrice;
    private double emptyCanPrice;
    private double totalPrice;
    /**
     * An int count; nothing here keeps it non-negative.
     */
    private int quantity;
    private String imageUrl;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModelNo(String modelNo) {
        this.modelNo = modelNo;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(double sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public void setActualPrice(double actualPrice) {
        this.actualPrice = actualPrice;
    }

    public double getEmptyCanPrice() {
        return emptyCanPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
