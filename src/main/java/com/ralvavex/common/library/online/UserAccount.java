/*
 * Represents the outcome of a logon for one retailer and what a logged-in user can then do. A
 * logon yields either an account with user id and token, or one carrying only a status code. With
 * a token, addDevice registers a device through a blocking download and returns the server's Code,
 * and startBookList starts a BookListRequest whose parsed results reach an OnlineRequestObserver.
 * At most one book-list request per account is active, since each start cancels the one before.
 */
package com.ralvavex.common.library.online;

import com.amazon.system.net.HttpConnection;
import com.amazon.system.util.Utilities;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.net.StringStream;
import com.ralvavex.common.net.WebLoader;
import com.ralvavex.common.net.XmlQuickReader;
import com.ralvavex.common.util.URLEncoder;

import java.io.DataInputStream;
import java.io.IOException;

public class UserAccount{
    /**
     * LOGON_* values are stored in code; besides these, code holds whatever status number the
     * logon reply carried.
     */
    public static final int LOGON_OK=0;
    public static final int LOGON_FAILED=-1;
    public static final int LOGON_UNKNOWN_DEVICE=5;
    public static final int LOGON_PID_STATUS_21=21;
    public static final int LOGON_PID_STATUS_22=22;
    public static final int LOGON_PID_STATUS_23=23;
    public static final int LOGON_PID_STATUS_24=24;
    public static final int ADD_DEVICE_OK=0;
    public static final int ADD_DEVICE_FAILED=-1;
    public static final int ADD_DEVICE_NOT_LOGGED_IN=-2;
    public static final int ADD_DEVICE_STATUS_6=6;
    public static final int ADD_DEVICE_STATUS_7=7;
    public static final int ADD_DEVICE_UPGRADE_REQUIRED=8;
    private static final String addDeviceUrl="http://www.ebookstore.example/webservices/users/adddevice.asp";
    private static final String bookListUrl="http://www.ebookstore.example/webservices/users/getbooklist.asp?output=mobile";
    private final String retailerId;
    private final String userName;
    private final String userId;
    private final String token;
    /**
     * The book-list request in flight, or null; replaced by startBookList and cleared by stop.
     */
    private OnlineResultsParser currentRequest;
    /**
     * Either a LOGON_FAILED marker or the device status parsed from the logon reply.
     */
    private final int code;
    private int httpStatus=-1;
        
    UserAccount(String retailerId, String userName,int code) {
        this.retailerId=retailerId;
        this.userName=userName;
        this.userId=null;
        this.token=null;
        this.code=code;
    }
    UserAccount(String retailerId, String userName, String userId, String token, int deviceStatus) {
        this.retailerId=retailerId;
        this.userName=userName;
        this.userId=userId;
        this.token=token;
        this.code=deviceStatus;
    }
    public boolean isLoggedIn() {
        return userId!=null && token !=null;
    }
    public String getUserName() {
        return userName;
    }
    String getUserId() {
        return userId;
    }
    public String getRetailerId() {
        return retailerId;
    }    
    public int getCode() {
        return code;
    }    
    /**
     * Requires non-null events. Returns ADD_DEVICE_FAILED on cancellation or a failed download and
     * ADD_DEVICE_NOT_LOGGED_IN without a token; otherwise the reply's Code, or 0 (equal to
     * ADD_DEVICE_OK) when the reply has none.
     */
    public int addDevice(String deviceType, String deviceName, String devicePid, HttpConnection httpConnection,ConnectionEvents events) {
        events.setProgress(10);
        if (events.isCancelled()) {
            return ADD_DEVICE_FAILED;
        }
        if (token==null) {
            Log.log(8,"add Device but user not logged in");
            return ADD_DEVICE_NOT_LOGGED_IN;
        }
        WebLoader loader=new WebLoader(httpConnection);
        Log.log(2, "addDevice");
        events.setProgress(20);
        if (events.isCancelled()) {
            return ADD_DEVICE_FAILED;
        }
        // The token is appended unencoded; the device fields are URL-encoded.
        String url=URLEncoder.appendParameters(addDeviceUrl, new String[] {
            "Token=" + token,
            "DeviceName=" + URLEncoder.encode(deviceName),
            "DevicePID=" + URLEncoder.encode(devicePid),
            "DeviceType=" + URLEncoder.encode(deviceType)
        });


        String xml=loader.download(url,null);
        httpStatus=loader.getResponseCode();

        events.setProgress(70);
        if (events.isCancelled()) return ADD_DEVICE_FAILED;
        if (xml==null) return ADD_DEVICE_FAILED;
        Log.log(2,"XML :" + xml);

        XmlQuickReader reader=new XmlQuickReader(new StringStream(xml),true);
        int deviceStatus=0;
        while (reader.next()) {
            if ("Code".equals(reader.getTagName())) {
                deviceStatus=Integer.parseInt(reader.value());
            } else if ("Description".equals(reader.getTagName())) {
				Log.log(2,"Description: " + reader.value());
            }
        }
        return deviceStatus;
        
    }
    /**
     * The earlier request is cancelled first, even when the null check then returns, so a call
     * with a null observer still stops any running list.
     */
    public void startBookList(HttpConnection httpConnection, OnlineRequestObserver onlineRequestObserver, Utilities utilities) {
        this.stop();
        if (onlineRequestObserver==null || utilities==null) {
            Log.log(8,"onlineRequestObserver or utilities is null");
            return;
        }
        currentRequest=new BookListRequest(httpConnection, onlineRequestObserver, utilities,token);
        currentRequest.start();
    }
    /**
     * With no request it only logs; afterwards currentRequest is null either way.
     */
    public void stop() {
        Log.logIf(2,currentRequest==null,"Request already stopped");
        if (currentRequest!=null) {
            currentRequest.cancel();
        }
        currentRequest=null;
    }

    private static class BookListRequest extends OnlineResultsParser{
        private final String token;

        private BookListRequest(HttpConnection connection, OnlineRequestObserver onlineRequestObserver, Utilities utilities, String token) {
            super(connection, onlineRequestObserver, utilities);
            this.token=token;
        }

        /**
         * With no connection or token it returns without telling the observer anything.
         * Cancellation is checked once, before connecting.
         */
        public void run () {
            if(connection==null || token==null) {
                Log.logIf(8,token==null,"getUserEBooks but not logged in");
                return;
            };
            Log.log(2, "getEBookstore");
            if (cancelled) {
                Log.log(2,"stop requested");
                return;
            }
            String url=URLEncoder.appendParameters(bookListUrl, new String[] {
                "Token=" + token
            });
            int httpStatus=WebLoader.connect(connection, url);
            // onError goes straight to the observer on this thread, while the message is only
            // queued by FLAG_MESSAGE for the notifier's next run.
            if (httpStatus!=WebLoader.HTTP_OK) {
                Log.log(8,"error HTTPConnection failed");
                results.message="HTTP Connection failed: code " + httpStatus;
                notifier.reportError(httpStatus);
                notifier.addFlags(ObserverNotifier.FLAG_MESSAGE);
                return;
            }

            DataInputStream din=null;
            try {
                din=new DataInputStream(connection.getInputStream());
                XmlQuickReader reader=new XmlQuickReader(new StringStream(din),true);
                parseResponse(reader);
            } catch (IOException e) {
                Log.log(8,"error HTTPConnection failed");
                results.message="HTTPConnection IOException occured:" + e.getMessage();
                notifier.addFlags(ObserverNotifier.FLAG_MESSAGE);
            } finally {

                // Each close has its own try, so a failing stream close does not keep the
                // connection from being closed.
                if (din!=null) {
                    try {
                        din.close();
                    } catch (IOException e) {
                        Log.log(8, "DataInputStream close error", e);
                    }
                }
                try {
                    connection.close();
                } catch (IOException e) {
                    Log.log(8, "close error", e);
                }
            }
            

        }
        
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
