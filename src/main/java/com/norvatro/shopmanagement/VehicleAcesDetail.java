/*
 * Holds one vehicle's descriptive fields as public strings and formats them into display text. The
 * text is year, make, model and submodel, followed by an engine summary.
 */
package com.norvatro.shopmanagement;

public class VehicleAcesDetail {

    public String vehicleID;
    public String yearID;
    public String makeName;
    public String modelName;
    public String submodelName;

    public String regionID;
    public String regionAbbr;

    public String engineConfigID;
    public String engineVINName;
    public String valvesPerEngine;

    public String liter;
    public String cC;
    public String cID;

    public String cylinders;
    public String blockType;

    public String fuelSystemDesignName;
    public String engineDesignationName;
    public String fuelTypeName;
    public String aspirationName;
    public String cylinderHeadTypeName;
    public String fuelDeliveryTypeName;
    public String fuelDeliverySubTypeName;
    public String engineVersion;

    public String ignitionSystemTypeName;
    public String fuelSystemControlTypeName;
    public String mfrName;

    @Override
    public String toString() {
        return this.getYMM() + " " + this.getEngine();
    }

    public String getYMM() {
        return this.yearID + " " + this.makeName + " " + this.modelName + " "
                + this.submodelName;
    }

    /**
     * Fields are joined as they are, so a null one prints as "null"; for example, block "V",
     * cylinders "6", liter "3.5" and cC "3456" start the text as "V6 3.5 3456cc".
     */
    public String getEngine() {
        return this.blockType + this.cylinders + " " + this.liter + " "
                + this.cC + "cc " + this.cylinderHeadTypeName + " "
                + this.fuelTypeName + " " + this.fuelDeliveryTypeName + " "
                + this.engineVINName;
    }
}
