/*
 * Mutable holder for one checkout delivery slot, filled through setters.
 */
package com.branobex.model;

/**
 * A delivery time slot offered at checkout.
 */
public class DeliverySlotDTO {
    private int slotId;
    /**
     * Times stay as the server's strings; Utils.dateFormatNote turns one such as "08:00:00" into
     * "08:00 AM" for display.
     */
    private String fromTime;
    private String toTime;
    private String orderNo;
    private String groupId;

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public String getFromTime() {
        return fromTime;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
