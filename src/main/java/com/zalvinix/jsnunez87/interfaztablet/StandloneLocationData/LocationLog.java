/*
 * Describes one row of the locations table. Room stores each private field as a column and reads
 * and writes it through the matching getter and setter pair, so a new field needs both to be
 * saved. Beside the position and time, a row carries status, speed, distance, progress and the
 * vehicle, bus and school ids.
 */
package com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One location or status log kept on the device until the backup server has it.
 */
@Entity(tableName = "locations")
public class LocationLog {

    /**
     * With autoGenerate, a uid left at 0 on insert gets the next id from the database, so callers
     * need not set it.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;
    private String key;
    private double lat;
    private double lon;
    /**
     * A boxed Long, unlike the other numeric columns, so the time column can hold null.
     */
    private Long time;
    private double vel;
    private String status;
    private double distance;
    private int progress;
    private int aar;
    private int driver;
    private String vehicle;
    private int travelType;
    private String busId;
    private String schoolId;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }

    public Long getTime() { return time; }
    public void setTime(Long time) { this.time = time; }

    public double getVel() { return vel; }
    public void setVel(double vel) { this.vel = vel; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }

    public int getAar() { return aar; }
    public void setAar(int aar) { this.aar = aar; }

    public int getDriver() { return driver; }
    public void setDriver(int driver) { this.driver = driver; }

    public String getVehicle() { return vehicle; }
    public void setVehicle(String vehicle) { this.vehicle = vehicle; }

    public int getTravelType() { return travelType; }
    public void setTravelType(int travelType) { this.travelType = travelType; }

    public String getBusId() { return busId; }
    public void setBusId(String busId) { this.busId = busId; }

    public String getSchoolId() { return schoolId; }
    public void setSchoolId(String schoolId) { this.schoolId = schoolId; }
}
