/*
 * Plain data holder for one inspection, with nested records for its work order, customer, vehicle,
 * two employees and a list of points. The constructors set every String to "" and every nested
 * object and list to a new instance, so readers can use these without null checks. The Integer
 * fields get no value in any constructor and stay null until assigned, which keeps "not set" apart
 * from zero.
 */
package com.norvatro.shopmanagement;

import java.util.ArrayList;

public class Inspection {

    public String title;
    public String dateTimeStamp;
    public WorkOrder workOrder;
    public Customer customer;
    public Vehicle vehicle;
    /**
     * Both roles use the same Employee record type, and each starts as its own empty instance.
     */
    public Employee serviceWriter;
    public Employee technician;
    public Integer mPIID;
    public Integer odometer;
    public Integer viewCount;
    public Integer greenTotal;
    public Integer redTotal;
    public Integer yellowTotal;
    public Integer noneTotal;
    /**
     * Starts empty rather than null, so it can be iterated or appended to at once.
     */
    public ArrayList<InspectionPoint> inspectionPoints;

    public Inspection() {
        this.title = "";
        this.dateTimeStamp = "";
        this.workOrder = new WorkOrder();
        this.customer = new Customer();
        this.vehicle = new Vehicle();
        this.serviceWriter = new Employee();
        this.technician = new Employee();
        this.inspectionPoints = new ArrayList<>();
    }

    public static class WorkOrder {
        public String workOrderID;
        public String locationID;

        public WorkOrder() {
            this.workOrderID = "";
            this.locationID = "";
        }
    }

    public static class Customer {
        public String customerID;
        public String locationID;
        public String company;
        public String firstName;
        public String lastName;

        public Customer() {
            this.customerID = "";
            this.locationID = "";
            this.company = "";
            this.firstName = "";
            this.lastName = "";
        }
    }

    public static class Vehicle {
        public String vehicleID;
        public String locationID;
        public String year;
        public String make;
        public String model;
        public String vIN;
        public String license;

        public Vehicle() {
            this.vehicleID = "";
            this.locationID = "";
            this.year = "";
            this.make = "";
            this.model = "";
            this.vIN = "";
            this.license = "";
        }
    }

    public static class Employee {
        public String employeeID;
        public String locationID;
        public String lastName;
        public String firstName;
        /**
         * name is a separate field and is not derived from firstName and lastName.
         */
        public String name;

        public Employee() {
            this.employeeID = "";
            this.locationID = "";
            this.lastName = "";
            this.firstName = "";
            this.name = "";
        }
    }

    public static class InspectionPoint {
        public Integer mPIDetailID;
        public Integer mPIID;
        public String description;
        public String category;
        public String categoryID;
        public String groupName;
        public Integer sequence;
        public Integer decision;
        public Integer calculatedDecision;
        public String recommendText;
        public String note;
        public Integer mileInterval;
        public Integer monthInterval;
        public Integer lastMiles;
        public String lastDate;
        public Integer milesPercent;
        public Integer datePercent;
        public Integer finalPercent;

        /**
         * Only the String fields are initialized here. Every Integer field, such as decision,
         * sequence and the percent fields, stays null until set.
         */
        public InspectionPoint() {
            this.description = "";
            this.category = "";
            this.categoryID = "";
            this.groupName = "";
            this.recommendText = "";
            this.note = "";
            this.lastDate = "";
        }
    }
}
