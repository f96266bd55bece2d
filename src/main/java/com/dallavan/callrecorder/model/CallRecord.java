/*
 * Carries one recorded call between the recording code and CallDatabase as plain fields, each with
 * a getter and a setter; CallDatabase.insert copies every field except id into a column, and the
 * row id that insert returns is what updateName expects.
 */
package com.dallavan.callrecorder.model;

/** One recorded call, as a row of CallDatabase. */
public class CallRecord {

    private int id;
    private String phoneNumber;
    private String name;
    private int callType;
    /**
     * Epoch milliseconds: RecordHandlerTest expects the stored value to lie between the test's
     * start and the recording file's last-modified time.
     */
    private long time;
    private String filePath;
    /**
     * RecordHandlerTest expects the 1500 that it gives as the file's metadata duration to be
     * stored here unchanged.
     */
    private long duration;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
