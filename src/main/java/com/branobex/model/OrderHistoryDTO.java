/*
 * Mutable holder for one row of order history, filled through setters with no checks.
 */
package com.branobex.model;

/**
 * A past order as the order history lists it.
 */
public class OrderHistoryDTO {
    private String customerName;
    private int orderId;
    private String orderDate;
    /**
     * The slot is a single display string here, not the separate from and to times that
     * DeliverySlotDTO keeps.
     */
    private String deliverySlot;
    private String orderStatus;
    private String paymentMethod;
    /**
     * A double, so a total like 45.75 keeps its fraction; Utils.getIntegerValue would turn it into
     * 45.
     */
    private double total;

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getDeliverySlot() {
        return deliverySlot;
    }

    public void setDeliverySlot(String deliverySlot) {
        this.deliverySlot = deliverySlot;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
