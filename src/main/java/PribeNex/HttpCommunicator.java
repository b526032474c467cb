/*
 * Runs HTTP requests for the client on a background RequestWorker. enqueue adds requests to a
 * bounded queue and wakes the worker through a shared lock. processRequest carries out one
 * request: it picks a direct or gateway route, sends the client headers and any POST body, follows
 * redirects and reads the body up to a size limit. It then passes one HttpRequest to the request's
 * handler, through onResponse or onError. The static m_CancelFlag records which route last worked,
 * so later requests start with that route.
 */
package PribeNex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class HttpCommunicator {
    /**
     * Shared by all instances: processRequest reads it as "route through the proxy" and writes
     * back the route that succeeded.
     */
    protected static boolean m_CancelFlag = false;
    /** "host:port" of the WAP gateway (JAD PribeNex-Proxy); null: always connect directly */
    static String proxy;
    /**
     * Pending requests, capped at m_QueueSize entries.
     */
    private Vector m_Queue;
    private int m_QueueSize;
    /**
     * An empty array that is used only as a monitor for the queue.
     */
    private int m_LockForQueue[];

    public HttpCommunicator() {
    }

    /**
     * Only this constructor builds the queue, lock and worker; the no-argument one leaves them
     * null.
     */
    public HttpCommunicator(int ignored) {
        m_Running = true;
        m_LockForQueue = new int[0];
        // 0x14 is a capacity of 20 queued requests.
        m_QueueSize = 0x14;
        m_Queue = new Vector(m_QueueSize);
        m_RequestWorker = new RequestWorker(this);
        m_RequestWorker.setPriority(5);
        m_RequestWorker.start();
    }

    private synchronized void setCancelled(boolean flag) {
        m_CancelFlag = flag;
    }

    public void enqueue(HttpRequest request) {
        synchronized(m_LockForQueue) {
            // When 20 requests are already waiting, the new request is dropped with no error.
            if(m_Queue.size() < m_QueueSize) {
                m_Queue.addElement(request);
                m_LockForQueue.notifyAll();
            }
        }
    }

    /**
     * Empties the queue and marks the worker cancelled; a request already in flight checks that
     * flag after the response code arrives and on each chunk it reads.
     */
    public void cancelAll() {
        Log.debug("Marlow", "cancel all connection !");
        synchronized(m_LockForQueue) {
            m_Queue.removeAllElements();
            m_LockForQueue.notifyAll();
        }
        m_RequestWorker.cancelled = true;
    }

    private volatile boolean m_Running;
    private RequestWorker m_RequestWorker;

    static boolean isRunning(HttpCommunicator communicator) {
        return communicator.m_Running;
    }

    static int[] getQueueLock(HttpCommunicator communicator) {
        return communicator.m_LockForQueue;
    }

    static Vector getQueue(HttpCommunicator communicator) {
        return communicator.m_Queue;
    }

    /**
     * Returns false on null or on different lengths. Each differing char pair is compared again as
     * upper case and then as the lower case of that, so "Location" matches "LOCATION".
     */
    public static boolean equalsIgnoreCase(String s1, String s2) {
        if(s1 == null || s2 == null || s1.length() != s2.length()) {
            return false;
        }
        char ac1[] = s1.toCharArray();
        char ac2[] = s2.toCharArray();
        for(int k = 0; k < ac1.length; k++) {
            char c1 = ac1[k];
            char c2 = ac2[k];
            if(c1 != c2) {
                char upper1 = Character.toUpperCase(c1);
                char upper2 = Character.toUpperCase(c2);
                if(upper1 != upper2 && Character.toLowerCase(upper1) != Character.toLowerCase(upper2)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Strips chars <= ' ' from both ends and returns the same instance when nothing was stripped.
     * Example: "  ab " gives "ab", and "   " gives "".
     */
    public static String trimSpaces(String s) {
        int i = s.length();
        int j = 0;
        char ac[] = s.toCharArray();
        for(; j < i && ac[j] <= ' '; j++);
        for(; j < i && ac[i - 1] <= ' '; i--);
        return j > 0 || i < s.length() ? s.substring(j, i) : s;
    }

    static void processRequest(HttpCommunicator httpCommunicator, HttpRequest httpRequest, RequestWorker worker, boolean flag) {
        RequestWorker requestWorker = worker;
        HttpRequest request = httpRequest;
        HttpCommunicator communicator = httpCommunicator;
        // A fresh object that carries either the body or the error details to the handler.
        HttpRequest response = new HttpRequest(null, null, null);
        ResponseHandler handler = request.getHandler();
 // used with HTTP Connection

        HttpConnection httpconnection = null;
 // used to read the response

        DataInputStream datainputstream = null;
        OutputStream outputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        // s is the error detail, flag1 marks failure, flag2 is the current proxy route, flag3
        // means the single retry is used up, and i is the code reported.
        String s = "";
        boolean flag1 = false;
        boolean flag2 = m_CancelFlag;
        boolean flag3 = false;
        int i = -1;
        try {
            // Counts the redirects followed so far.
            int j = 0;
            while(true) {
                boolean flag4 = flag2;
                String s1 = request.url;
                HttpConnection httpconnection1;
                if(flag4 && proxy != null) {
                    // go through the gateway and pass the real host in X-Online-Host
                    int k = "http://".length();
                    int l = s1.indexOf('/', k);
                    String s6;
                    String s7;
                    if(l < 0) {
                        s6 = s1.substring(k);
                        s7 = "";
                    } else {
                        s6 = s1.substring(k, l);
                        s7 = s1.substring(l);
                    }
                    s1 = "http://" + proxy + s7;
                    httpconnection1 = (HttpConnection)Connector.open(s1);
                    httpconnection1.setRequestProperty("X-Online-Host", s6);
                } else {
                    httpconnection1 = (HttpConnection)Connector.open(s1);
                }
                httpconnection1.setRequestMethod(request.getMethod());
                // These client headers are sent on every attempt, including retries and redirects.
                httpconnection1.setRequestProperty("Q-UA", ClientInfo.userAgent);
                httpconnection1.setRequestProperty("screen", ClientInfo.screenSize);
                httpconnection1.setRequestProperty("bigchar", ClientInfo.bigCharSize);
                httpconnection1.setRequestProperty("midchar", ClientInfo.midCharSize);
                httpconnection1.setRequestProperty("smlchar", ClientInfo.smallCharSize);
                httpconnection = httpconnection1;
                if(request.getMethod().equals("POST")) {
                    byte abyte0[] = request.getPostData();
                    // POST needs getPostData to return a body; its length is sent as
                    // Content-Length.
                    httpconnection.setRequestProperty("Content-Length", String.valueOf(abyte0.length));
                    outputstream = ((OutputConnection) (httpconnection)).openOutputStream();
                    outputstream.write(abyte0);
                }
                int l1;
                try {
                    // The 3 s pause happens only when "wtk" appears after the first position of
                    // the user agent.
                    if(ClientInfo.userAgent.indexOf("wtk") > 0) {
                        Thread.sleep(3000L);
                    }
                    l1 = httpconnection.getResponseCode();
                    i = l1;
                    if(requestWorker.cancelled) {
                        // Returns without calling any handler; the finally block still closes the
                        // streams.
                        return;
                    }
                } catch(Throwable throwable) {
                    // A failed connect is retried once with the route flipped. After a retry or
                    // any redirect, a further failure is rethrown to the catches below.
                    if(flag3) {
                        throw throwable;
                    }
                    // retry once with the gateway setting flipped
                    flag2 = !flag2;
                    flag3 = true;
                    try {
                        if(outputstream != null) {
                            outputstream.close();
                        }
                        httpconnection.close();
                        Thread.sleep(80L);
                        continue;
                    } catch(Throwable throwable1) {
                        continue;
                    }
                }
                Log.debug("Marlow", "Connect to server sucessful");
                // 301 and 302 are followed at most 16 times; after that, the 3xx falls through to
                // the error branch below.
                if((l1 == 302 || l1 == 301) && j < 16) {
                    Log.debug("Marlow", "Get the server code need to change other link");
                    String s3 = httpconnection.getHeaderField("Location");
                    if(s3 == null) {
                        throw new IOException("Redirect failed!");
                    }
                    try {
                        if(outputstream != null) {
                            outputstream.close();
                        }
                        httpconnection.close();
                        Thread.sleep(80L);
                    } catch(Throwable throwable2) {
                    }
                    request.url = s3;
                    // The redirect is always fetched with GET and uses up the retry.
                    request.setMethod("GET");
                    flag3 = true;
                    j++;
                    continue;
                }
                // Only 200 and 206 count as success.
                if(l1 != 200 && l1 != 206) {
                    flag1 = true;
                    s = "Response code: " + l1 + " " + httpconnection.getResponseMessage();
                    break;
                }
                Log.debug("Marlow", "Connect to HTTP server OK, begin to get server data");
                datainputstream = ((InputConnection) (httpconnection)).openDataInputStream();
                boolean flag5 = false;
                bytearrayoutputstream = new ByteArrayOutputStream();
                byte bData[] = new byte[1024];
                int read;
                do {
                    read = datainputstream.read(bData);
                    if(read > 0) {
                        request.received += read;
                        // 0x64000 is 409600 bytes. Once request.received reaches it, the body is
                        // dropped and an error is reported.
                        if(request.received < 0x64000L) {
                            if(communicator.m_Running && !requestWorker.cancelled) {
                                bytearrayoutputstream.write(bData, 0, read);
                            } else {
                                Log.debug("Marlow", "User cancel to Connect to server, get data OUT!");
                                // When the worker was cancelled, the IOException catch leaves
                                // flag1 false, so neither handler method runs.
                                throw new IOException("HttpCommunicator closed or msg caceled!");
                            }
                        } else {
                            flag5 = true;
                            break;
                        }
                    }
                } while(read > 0);
                bytearrayoutputstream.flush();
                byte abyte1[] = bytearrayoutputstream.toByteArray();
                if(flag5) {
                    flag1 = true;
                    s = "the package is over max limit";
                } else {
                    response.setData(abyte1);
                }
                Log.debug("Marlow", "======= Finish get the server data =======");
                break;
            }
        } catch(IllegalArgumentException illegalargumentexception) {
            // Each exception type gets its own code, detail text and message; IOException and
            // other Throwables share 0x1000000.
            flag1 = true;
            i = 0x1010002;
            s = "IllegalArgumentException: " + illegalargumentexception.getMessage();
            response.setErrorMessage("????l??????????, ???????????????????!");
        } catch(ConnectionNotFoundException connectionnotfoundexception) {
            flag1 = true;
            i = 0x1010001;
            s = "ConnectionNotFoundException: " + connectionnotfoundexception.getMessage();
            response.setErrorMessage("?????????????l??, ?????????!");
        } catch(IOException ioexception) {
            if(!requestWorker.cancelled) {
                flag1 = true;
                i = 0x1000000;
                s = "IOException: " + ioexception.getMessage();
                response.setErrorMessage("???????, ?????????!, ?????????");
            }
        } catch(SecurityException securityexception) {
            flag1 = true;
            i = 0x1010003;
            s = "SecurityException: " + securityexception.getMessage();
            response.setErrorMessage("???l?????, ??????????!");
        } catch(Throwable throwable3) {
            flag1 = true;
            i = 0x1000000;
            s = "Throwable: " + throwable3.getMessage();
            response.setErrorMessage("???l????\u03b4?????, ??????????!");
        } finally {
            // Every open resource is closed whatever the outcome, and errors from closing are
            // ignored.
            if(bytearrayoutputstream != null) {
                try {
                    bytearrayoutputstream.close();
                } catch(IOException ioexception1) {
                }
            }
            if(datainputstream != null) {
                try {
                    datainputstream.close();
                } catch(IOException ioexception3) {
                }
            }
            if(outputstream != null) {
                try {
                    outputstream.close();
                } catch(IOException ioexception5) {
                }
            }
            if(httpconnection != null) {
                try {
                    httpconnection.close();
                } catch(IOException ioexception7) {
                }
            }
        }
        if(!flag1) {
            // Saves the route that worked so the next request starts with it.
            if(communicator.m_CancelFlag != flag2) {
                communicator.setCancelled(flag2);
            }
            try {
                if(!requestWorker.cancelled) {
                    handler.onResponse(response);
                }
                return;
            } catch(Throwable throwable4) {
                // An exception from the handler is printed and not passed to the caller.
                throwable4.printStackTrace();
            }
            return;
        }
        try {
            // The detail and code are set before onError so the handler can read them.
            response.setErrorDetail(s);
            response.errorCode = i;
            handler.onError(response);
        } catch(Throwable throwable5) {
            throwable5.printStackTrace();
        }
        return;
    }
}
