/*
 * Describes one e-book retailer (commerce id, display name and store detail URL) and performs the
 * network calls around it. getRetailers downloads the retailer list XML and turns it into Retailer
 * objects, logon exchanges credentials for a UserAccount, and getDetails downloads a retailer's
 * store description into an EBookStoreInfos. Each call reports progress 10, 20, 70 and 100 through
 * ConnectionEvents and checks for cancellation between those steps. Retailers persist through save
 * and the stream constructor, and sort by name without regard to case.
 */
package com.ralvavex.common.library.online;

import com.amazon.system.net.HttpConnection;
import com.ralvavex.common.log.Log;
import com.ralvavex.common.net.StringStream;
import com.ralvavex.common.net.WebLoader;
import com.ralvavex.common.net.XmlQuickReader;
import com.ralvavex.common.util.URLEncoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Retailer implements com.ralvavex.common.util.Comparable {
    private static final String retailerListUrl="http://www.ebookstore.example/webservices/retailers/getlist.asp?DRMVersion=3";
    private static final String logonUrl="http://www.ebookstore.example/webservices/users/mlogon.asp";

    private static final String defaultCommerceId="RALVAVEX_0123";
    private final String commerceId;
    private final String name;
    private final String mobileStoreUrl;
    
    /**
     * Shared by all retailers and threads: the HTTP code of the most recent getRetailers or logon
     * download, -1 before any.
     */
    private static int lastHttpStatus=-1;
    /**
     * HTTP code of this retailer's last getDetails download, -1 until one happens.
     */
    private int httpStatus=-1;


    private Retailer(String commerceId, String name, String mobileStoreUrl) {
        this.commerceId = commerceId;
        this.name = name;
        this.mobileStoreUrl = mobileStoreUrl;
    }
    /**
     * Reads the three strings in the order save writes them; a retailer saved without a store URL
     * comes back with "" rather than null.
     */
    public Retailer(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        this.commerceId = in.readUTF();
        this.name = in.readUTF();    
        this.mobileStoreUrl = in.readUTF();
    }

    public String getId() {
        return commerceId;
    }
    public String toString() {
        return name;
    }
    /**
     * Returns null, not an empty array, when cancelled, when httpConnection is null or when the
     * download yields no text; a list with no named entries gives an empty array.
     */
    public static Retailer[] getRetailers(HttpConnection httpConnection, ConnectionEvents events) {
        events.setProgress(10);
        if (events.isCancelled() || httpConnection==null) {
            Log.logIf(8,httpConnection==null,"httpConnection is null");
            return null;
        }
        WebLoader loader=new WebLoader(httpConnection);
        Vector retailers=new Vector();
        Log.log(2, "getEBookstore");
        events.setProgress(20);
        if (events.isCancelled()) {
            return null;
        }
        
        String xml=loader.download(retailerListUrl,null);
        lastHttpStatus=loader.getResponseCode();

        events.setProgress(70);
        if (events.isCancelled()) return null;
        if (xml==null) return null;
        Log.log(2,"XML :" + xml);

        XmlQuickReader reader=new XmlQuickReader(new StringStream(xml),true);
        String name=null;
        String commerceId=null;
        String mobileStoreUrl=null;
        // each "Retailer" tag closes the entry collected so far
        while (reader.next()) {
            if ("Retailer".equals(reader.getTagName())) {
                // Tags Retailer, Name A, CommerceID X, Retailer, Name B yield A with id X at the
                // second Retailer tag and B with id "" from the call after the loop, while the
                // first tag adds nothing because name is still null.
                addRetailer(retailers, commerceId, name, mobileStoreUrl);
                name=null;
                commerceId=null;
                mobileStoreUrl=null;
            } else if ("Name".equals(reader.getTagName())) {
                name=reader.value();
            } else if ("CommerceID".equals(reader.getTagName())) {
                commerceId=reader.value();
            } else if ("MobileStoreURL".equals(reader.getTagName())) {
                mobileStoreUrl=reader.value();
            }
        }
        // Flushes the fields gathered after the last Retailer tag; without it the final entry
        // would be lost.
        addRetailer(retailers, commerceId, name, mobileStoreUrl);
        Retailer[] retailersArray=new Retailer[retailers.size()];
        for (int i=0;i<retailers.size();i++) {
            retailersArray[i]=(Retailer) retailers.elementAt(i);            
        }
        events.setProgress(100);
        return retailersArray;
    }

    /**
     * Only a non-null name adds an entry. A missing commerce id becomes "", which makes
     * hasCommerceId false and logon refuse the retailer. An empty name is logged but still added.
     * The first log fires when exactly one of name and commerce id is set.
     */
    private static void addRetailer(Vector retailers, String commerceId, String name, String mobileStoreUrl) {
        Log.logIf(8, (name==null||commerceId==null)&&(name!=null||commerceId!=null), "Not valid retailer found :"  + name + "; " + commerceId);
        if (name!=null) {
            if (commerceId==null) commerceId="";
            Log.logIf(8, name.length()<=0, "Not valid retailer found :"  + name + "; " + commerceId);
            Log.log(2,"Valid retailer found :"  + name + "; " + commerceId);
            retailers.addElement(new Retailer(commerceId, name, mobileStoreUrl));
        }
    }
    public boolean hasCommerceId() {
        return (commerceId.length()>0);
    }
    public boolean hasMobileStoreUrl() {
        return mobileStoreUrl!=null && !mobileStoreUrl.equals("");
    }
    /**
     * Needs a non-null commerceId and events. An empty commerceId fails at once without any
     * download, as do cancellation and a failed download, each giving a LOGON_FAILED account.
     */
    public static UserAccount logon(String commerceId, String username, String password, String pid, HttpConnection httpConnection, ConnectionEvents events) {
        if (commerceId.length()<=0) {
            Log.log(8,"logon called on a retailer not supporting onlineAccount");
            return new UserAccount(commerceId, username,UserAccount.LOGON_FAILED);
        }
        events.setProgress(10);
        if (events.isCancelled()) {
            return new UserAccount(commerceId, username,UserAccount.LOGON_FAILED);
        }
        WebLoader loader=new WebLoader(httpConnection);
        Log.log(2, "logon");
        events.setProgress(20);
        if (events.isCancelled()) {
            return new UserAccount(commerceId, username,UserAccount.LOGON_FAILED);
        }
        
        // User name, password and PID are URL-encoded; the commerce id is appended as it is.
        String encodedUsername=URLEncoder.encode(username);
        String encodedPW=URLEncoder.encode(password);
        String encodedPID=URLEncoder.encode(pid);
        
        String url=URLEncoder.appendParameters(logonUrl, new String[] {
            "Username=" + encodedUsername,
            "Password=" + encodedPW,
            "CommerceID=" + commerceId,
            "PID=" + encodedPID
        });
        String xml=loader.download(url,null);
        lastHttpStatus=loader.getResponseCode();

        events.setProgress(70);
        if (events.isCancelled()) return new UserAccount(commerceId, username,UserAccount.LOGON_FAILED);
        if (xml==null) return new UserAccount(commerceId, username,UserAccount.LOGON_FAILED);
        Log.log(2,"XML received");

        XmlQuickReader reader=new XmlQuickReader(new StringStream(xml),true);
        String token=null;
        String userId=null;
        int deviceStatus=0;
        while (reader.next()) {
            if ("Token".equals(reader.getTagName())) {
                token=reader.value();
            } else if ("UserId".equals(reader.getTagName())) {
                userId=reader.value();
            } else if ("Code".equals(reader.getTagName())) {
                // Code and PIDStatus both set deviceStatus, so whichever appears later in the
                // reply wins; a non-numeric value makes parseInt throw NumberFormatException out
                // of logon.
                deviceStatus=Integer.parseInt(reader.value());
            } else if ("Description".equals(reader.getTagName())) {
				Log.log(2,"Description: " + reader.value());
            } else if ("PIDStatus".equals(reader.getTagName())) {
				deviceStatus=Integer.parseInt(reader.value());
            } else if ("PIDStatusDescription".equals(reader.getTagName())) {
				Log.log(2,"PIDStatusDescription: " + reader.value());
            }

        }
        UserAccount result;
        // Only a reply with both UserId and Token gives a logged-in account; otherwise the account
        // carries just the status, which stays 0 when the reply has neither Code nor PIDStatus.
        if (userId!=null && token!=null) {
            result=new UserAccount(commerceId, username, userId, token, deviceStatus);
        } else {
            result=new UserAccount(commerceId, username, deviceStatus);
        }
        events.setProgress(100);
        return result;
    }
    

    /**
     * Unlike the other calls, events may be null here, which skips progress and cancellation.
     * Returns null on cancellation or when the download yields no text; otherwise it builds an
     * EBookStoreInfos even if URLs are missing.
     */
    public EBookStoreInfos getDetails(HttpConnection httpConnection, ConnectionEvents events) {
        if (events!=null) {
            events.setProgress(10);
            if (events.isCancelled()) return null;
        }
        WebLoader loader=new WebLoader(httpConnection);
        Log.log(2, "getDetails of ebookstore :" + name);
        if (events!=null) {
            events.setProgress(20);
            if (events.isCancelled()) return null;
        }

        Log.log(2,"Detail URL :" + mobileStoreUrl);

        String xml = loader.download(mobileStoreUrl, null);

        // Recorded before the null check, so getHttpStatus reflects failed downloads too.
        httpStatus=loader.getResponseCode();

        if (xml==null) return null;
        if (events!=null) {
            events.setProgress(70);
            if (events.isCancelled() || xml==null) return null;
        }
        Log.log(2,"XML :" + xml);

        XmlQuickReader reader=new XmlQuickReader(new StringStream(xml),true);
        String logo=null;
        int bgColor=0,titleColor=0,bgColor2=0;
        String searchUrl=null;
        String bookDetailsUrl=null;
        String buyUrl=null;
        String sampleUrl=null;
        String freeBookUrl=null;
        
        while (reader.next()) {
            if ("Retailer".equals(reader.getTagName())) {
                logo=reader.getAttribute("logo"); 
                try {                
                    // colors are given as "#RRGGBB"
                    String value=reader.getAttribute("bgcolor"); 
                    Log.logIf(8,value==null,"Wrong attribute");
                    // substring(1) drops the leading character and the rest is read as hex:
                    // "#1A2B3C" gives 0x1A2B3C, i.e. 1715004. An empty value throws
                    // StringIndexOutOfBoundsException, caught below as IndexOutOfBoundsException.
                    if (value!=null) bgColor=Integer.parseInt(value.substring(1), 16);
                    value=reader.getAttribute("titlecolor"); 
                    Log.logIf(8,value==null,"Wrong attribute");
                    if (value!=null) titleColor=Integer.parseInt(value.substring(1), 16);
                    value=reader.getAttribute("bgcolor2"); 
                    Log.logIf(8,value==null,"Wrong attribute");
                    if (value!=null) bgColor2=Integer.parseInt(value.substring(1), 16);
                } catch (NumberFormatException e) {
                    Log.log(8, "color not readeable", e);
                } catch (IndexOutOfBoundsException e) {
                    Log.log(8, "color not readeable", e);
                }
                
            } else if ("SearchUrl".equals(reader.getTagName())) {
                searchUrl=reader.getAttribute("href");
            } else if ("BookDetailsUrl".equals(reader.getTagName())) {
                bookDetailsUrl=reader.getAttribute("href");
            } else if ("SampleUrl".equals(reader.getTagName())) {
                sampleUrl=reader.getAttribute("href");
            } else if ("BuyUrl".equals(reader.getTagName())) {
                buyUrl=reader.getAttribute("href");
            } else if ("FreeBookUrl".equals(reader.getTagName())) {
                freeBookUrl=reader.getAttribute("href");
            }
        }
        Log.logIf(8,searchUrl==null || bookDetailsUrl==null || sampleUrl==null || buyUrl==null || freeBookUrl==null,"one necessary item not found");
        if (events!=null) {
            events.setProgress(100);
        }
        // The commerce id becomes the record's retailer id, which is all EBookStoreInfos.equals
        // compares.
        return new EBookStoreInfos(commerceId,logo,bgColor,titleColor,bgColor2,searchUrl,bookDetailsUrl,sampleUrl,buyUrl,freeBookUrl);
    }  
    
    /**
     * commerceId and name must be non-null for writeUTF; a null store URL is written as "" so the
     * record stays readable.
     */
    public void save(OutputStream os) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeUTF(commerceId);
        out.writeUTF(name);
        
        out.writeUTF(mobileStoreUrl==null ? "" : mobileStoreUrl);
        
    }
    public boolean isDefault() {
        return isDefaultCommerceId(commerceId);
    }
    /**
     * Exact, case-sensitive match; a null argument throws NullPointerException.
     */
    public static boolean isDefaultCommerceId(String commerceId) {
        return commerceId.equals(defaultCommerceId);
    }
    public static String getDefaultCommerceId() {
        return defaultCommerceId;
    }
    public int getHttpStatus() {
        return httpStatus;
    }

    public static int getLastHttpStatus() {
        return lastHttpStatus;
    }
    
    /**
     * Orders by lower-cased name, so "apple" and "Apple" compare equal; an argument that is not a
     * Retailer throws ClassCastException.
     */
    public int compareTo(Object o) {
        return name.toLowerCase().compareTo(((Retailer)o).name.toLowerCase());
    }
    
}
