/*
 * Holds one news entry built from the Firebase keys studentName, type, time, msg, user and
 * studentId; the public fields are filled once by the constructor.
 */
package com.zalvinix.jsnunez87.interfaztablet.MessagesModule;

public class Message {
    public String studentName;
    public String type;
    public String time;
    public String message;
    public String userName;
    public String studentId;

    public Message(String studentName, String type, String time, String message, String userName,String studentId) {
        this.studentName = studentName;
        this.type = type;
        this.time = time;
        this.message = message;
        this.userName = userName;
        this.studentId=studentId;
    }
}
