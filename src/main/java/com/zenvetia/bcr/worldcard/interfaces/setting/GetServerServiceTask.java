/*
 * Uses the Service Location Protocol to find servers advertising a fixed service type. For each
 * URL found, it tries a TCP connection, reads the server's attributes into an SlpInfo, and
 * collects these into a list. Discovery runs in doInBackground, and onPostExecute posts the list
 * to the Handler together with a SUCCESS or FAIL code. setInit must be called before execute,
 * because onPostExecute uses the Handler without a null check.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.solers.slp.Locator;
import com.solers.slp.ServiceLocationAttribute;
import com.solers.slp.ServiceLocationEnumeration;
import com.solers.slp.ServiceLocationException;
import com.solers.slp.ServiceLocationManager;
import com.solers.slp.ServiceType;
import com.solers.slp.ServiceURL;
import com.solers.slp.SlpInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class GetServerServiceTask extends AsyncTask<Void, Void, Void> {


    /**
     * FAIL and SUCCESS are the values sent in msg.arg1, and TASK_GET_SERVER_SERVICE_DONE is sent
     * in msg.what.
     */
    public  static final int FAIL              = 1;
    public static final int SUCCESS           = 0;
    public static final int TASK_GET_SERVER_SERVICE_DONE = 8121;


    private Context mContext;
    private Handler mHandler = null;
    /**
     * Starts at 0, which equals SUCCESS. The result stays a success unless a branch explicitly
     * sets FAIL.
     */
    private int mReturnCode;


    /**
     * One entry per non-null service URL examined, in discovery order. Sent as msg.obj only on
     * SUCCESS.
     */
    private ArrayList<SlpInfo> mHost = new ArrayList<SlpInfo>();

    /**
     * Must run before execute, since mHandler is dereferenced unconditionally in onPostExecute.
     */
    public void setInit(Context context,Handler handler)
    {
       mHandler  = handler;
       mContext = context;

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "GetServerServiceTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Sets up basic console logging for log4j, with the root category raised to WARN.
        BasicConfigurator.configure();
        Category.getRoot().setPriority(Priority.WARN);

        // These properties are used for debugging
        Properties p = new Properties();
        p.put("net.slp.traceDATraffic", "true");
        p.put("net.slp.traceMsg", "true");
        p.put("net.slp.traceDrop", "true");
        p.put("net.slp.traceReg", "true");

        // JSLP's Manager, used to initialize all the underlying
        // implementations and create the manager instance
        ServiceLocationManager.init(p);




        // Scopes are used to search against a logical collection of resources
        // "default" is the scope used if none are specified
        Vector requestScopes = new Vector();
        requestScopes.add("default");

        try {
            // JSLP's Locator is the class that will perform the find operations
            Locator locator = ServiceLocationManager.getLocator(Locale.getDefault());

            // a service type string must be made
            String requestServiceType = "service:raid.001378";

            // a optional predicate used by to filter the results
            String predicate = "";

            // Intiate the actual find
            ServiceLocationEnumeration en = locator.findServices(new ServiceType(requestServiceType), requestScopes, predicate);

            // An empty result marks FAIL. The loop below then does nothing, and no list is sent.
            if (!en.hasMoreElements()){

                mReturnCode = FAIL;
            }

            // Becomes true after the first server that answers readUTF. That ends the loop, so
            // URLs after it are not examined. Earlier URLs that failed to connect remain in the
            // list.
            boolean TryConnect = false;

            while (!TryConnect && en.hasMoreElements()) {
               // 搜尋 Server
                ServiceURL aURL = (ServiceURL) en.next();
                if (aURL != null) {

                    Log.i("ZenveTia", "Found URL: " + aURL.toString());
                    Log.i("ZenveTia", "Found Host: " + aURL.getHost());
                    Log.i("ZenveTia", "Found Port: " + aURL.getPort());


                    SlpInfo info = new SlpInfo();

                    // The host is recorded before the connection attempt, so the entry is kept
                    // even if the connection fails.
                    info.mHostUrl = aURL.getHost();
                    // 試著連結 Server
                    try {
                        // Blocking connect to the advertised host and port. Success needs the
                        // server to send a string in DataInput UTF form (a two-byte length, then
                        // the encoded characters).
                        Socket socket = new Socket(aURL.getHost(), aURL.getPort());
                        DataInputStream in = new DataInputStream(socket.getInputStream());

                        Log.i("ZenveTia", "in.readUTF(): " + in.readUTF());
                        TryConnect = true;
                        in.close();

                    } catch (IOException e) {
                        // An IOException leaves TryConnect false. Attribute lookup below still
                        // runs for this URL, and the loop then moves on to the next one.
                        e.getStackTrace();
                    }
                        //Get Server Attribute
                        ServiceLocationEnumeration enuTemp = locator.findAttributes(aURL, requestScopes, new Vector());


                        // Attribute ids are matched case-insensitively, and only the first value
                        // of each is used. Unknown ids are skipped. The casts expect String
                        // values, except httpPort and httpsPort, which are expected to be Integer.
                        while (enuTemp.hasMoreElements()) {
                            ServiceLocationAttribute att = (ServiceLocationAttribute) enuTemp.next();


                            if (att == null || att.getId() == null) {
                                continue;
                            }
                            //check hostname
                            if (att.getId().compareToIgnoreCase("hostname") == 0) {
                                if (att.getValues() != null)
                                    info.mHostName = (String) att.getValues().get(0);
                                continue;

                            }
                            // check quick=link host
                            if (att.getId().compareToIgnoreCase("qlinkHost") == 0) {
                                if (att.getValues() != null) {
                                    Log.i("ZenveTia", "qlinkHost=" + att.getValues().get(0));

                                    // The qlinkHost value is Base64 text. It is decoded to bytes
                                    // and then to a String using the platform default charset.
                                    byte[] decodeValue = Base64.decode(att.getValues().get(0).toString(), Base64.DEFAULT);
                                    String decodeHostValue = new String(decodeValue);

                                    Log.i("ZenveTia", "value=" + decodeHostValue);

                                    info.mQuickLink = decodeHostValue;
                                }
                                continue;
                            }

                            if (att.getId().compareToIgnoreCase("httpPort") == 0) {
                                if (att.getValues() != null)
                                    info.mHttpPort = (Integer) att.getValues().get(0);
                                continue;

                            }
                            if (att.getId().compareToIgnoreCase("httpsPort") == 0) {
                                if (att.getValues() != null)
                                    info.mHttpsPort = (Integer) att.getValues().get(0);
                                continue;

                            }

                            if (att.getId().compareToIgnoreCase("ip") == 0) {
                                if (att.getValues() != null)
                                    info.mHostIP = (String) att.getValues().get(0);
                                continue;

                            }

                            if (att.getId().compareToIgnoreCase("vendor") == 0) {
                                if (att.getValues() != null)
                                    info.mVendor = (String) att.getValues().get(0);
                                continue;

                            }

                            if (att.getId().compareToIgnoreCase("product") == 0) {
                                if (att.getValues() != null)
                                    info.mProduct = (String) att.getValues().get(0);
                                continue;

                            }
                            if (att.getId().compareToIgnoreCase("version") == 0) {
                                if (att.getValues() != null)
                                    info.mVersion = (String) att.getValues().get(0);
                                continue;

                            }

                            if (att.getId().compareToIgnoreCase("mac") == 0) {
                                if (att.getValues() != null)
                                    info.mMac = (String) att.getValues().get(0);
                                continue;

                            }

                        }

                      // Added whether or not the socket connection succeeded.
                      mHost.add(info);

                    enuTemp.destroy();
                } else
                {
                    // A null URL marks FAIL, but the loop still continues, so entries may be
                    // collected even though no list will be sent.
                    mReturnCode = FAIL;

                }
            }

            en.destroy();

            // Only logged. The return code is not changed when no server answered.
            if (!TryConnect)
                 Log.i("ZenveTia", "Could not connect");

        } catch (ServiceLocationException e1) {

            // A discovery error marks FAIL. Any hosts gathered before it are not sent.
            mReturnCode = FAIL;
            Log.i("ZenveTia", "ServiceLocationException e1: " + e1);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Message msg = new Message();
        msg.arg1 = mReturnCode;
        // The host list is attached only for SUCCESS. On FAIL, obj stays null.
        if (mReturnCode ==SUCCESS)
            msg.obj = mHost;

        msg.what  = TASK_GET_SERVER_SERVICE_DONE;


        mHandler.sendMessage(msg);
        Log.i("ZenveTia", String.format(Locale.US, "GetServerServiceTask onPostExecute: [%d] [%s]", msg.arg1, msg.obj));
        super.onPostExecute(result);
    }
}
