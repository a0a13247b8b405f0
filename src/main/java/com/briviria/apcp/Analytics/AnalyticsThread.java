/*
 * Posts analytics bodies as JSON to the SDK's analytics URL on one background thread at a time,
 * retrying failures with growing waits. Callers go through addNewOperation, which starts a new
 * thread when none is alive and otherwise hands the body to the running one. The thread runs a
 * chain of operations in which each execute returns the next operation or null, and a failed post
 * returns a retry step that sleeps and then returns the same post. When a chain ends the next
 * queued body is taken, and the thread stops once the queue is empty.
 */
package com.briviria.apcp.Analytics;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.request.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnalyticsThread extends Thread {
    /**
     * Shared handle to the running thread, read and replaced only under the class lock.
     */
    private static AnalyticsThread mAnalyticsOnlyThread = null;
    protected AnalyticsBasicOperation mCurrentState;
    /**
     * Bodies waiting behind the current post, oldest first.
     */
    protected List<String> mListOfSubmission = new ArrayList<String>();
    private boolean _stopThread = false;

    public void run() {
        DeviceLog.debug("Analytics Thread Start!");

        while (mCurrentState != null && !_stopThread) {
            AnalyticsBasicOperation next = mCurrentState.execute();

            // Queued bodies are only taken once the current one finishes, so submissions are
            // posted one at a time in arrival order. The hand-over holds the class lock that
            // addNewOperation holds.
            synchronized (AnalyticsThread.class) {
                mCurrentState = next;
                if (mCurrentState == null && mListOfSubmission.size() > 0) {
                    mCurrentState = new AnalyticsObjectOperation(mListOfSubmission.get(0));
                    mListOfSubmission.remove(0);
                }
                // Clearing the shared reference as the loop ends lets the next submission start a
                // fresh thread instead of queuing onto one that is exiting.
                if (mCurrentState == null)
                    mAnalyticsOnlyThread = null;
            }
        }

        DeviceLog.debug("Analytics Thread Done!");
    }

    /**
     * Reached through addNewOperation, so it runs under the same class lock that run holds for its
     * hand-over. A thread with no current operation takes the body at once; otherwise the body
     * waits in the queue.
     */
    public void addNewAnalyticsBody(String internalAnalyticsBody) {
        if (mCurrentState == null) {
            mCurrentState = new AnalyticsObjectOperation(internalAnalyticsBody);
        } else {
            mListOfSubmission.add(internalAnalyticsBody);
        }
    }

    public static synchronized void addNewOperation(String internalAnalyticsBody) {
        // A finished thread is replaced rather than reused, since a Thread cannot be started
        // twice.
        if (mAnalyticsOnlyThread == null || !mAnalyticsOnlyThread.isAlive()) {
            mAnalyticsOnlyThread = new AnalyticsThread();
            mAnalyticsOnlyThread.setName("APCPAnalyticsThread");
            mAnalyticsOnlyThread.addNewAnalyticsBody(internalAnalyticsBody);

            mAnalyticsOnlyThread.start();
        } else {
            mAnalyticsOnlyThread.addNewAnalyticsBody(internalAnalyticsBody);
        }
    }

    private abstract class AnalyticsBasicOperation {
        public abstract AnalyticsBasicOperation execute();
    }

    public class AnalyticsRetryOperation extends AnalyticsBasicOperation {
        AnalyticsBasicOperation _state;
        int _delay;

        public AnalyticsRetryOperation(AnalyticsBasicOperation state,
                                       int delay) {
            _state = state;
            _delay = delay;
        }

        public AnalyticsBasicOperation execute() {
            DeviceLog.debug("AnalyticsRetryOperation: retrying in " + _delay + " seconds");

            try {
                // The long literal keeps the millisecond product in long arithmetic. An interrupt
                // only ends the wait early, and the post is still retried.
                Thread.sleep(_delay * 1000L);
            } catch (InterruptedException e) {
                DeviceLog.exception("AnalyticsRetryOperation", e);
            }

            return _state;
        }
    }

    public class AnalyticsObjectOperation extends AnalyticsBasicOperation {
        protected String mBody;
        private int mRetryCount = 0;
        private int mRetryDelay = 5;

        public AnalyticsObjectOperation(String internalAnalyticsBody) {
            mBody = internalAnalyticsBody;
        }

        public AnalyticsBasicOperation execute() {
            boolean errorInRequest = false;
            // Regular post with the data
            List<String> contentType = new ArrayList<String>();
            contentType.add("application/json; charset=utf-8");

            HashMap<String, List<String>> headerMap = new HashMap<String, List<String>>();
            headerMap.put("Content-Type", contentType);

            try {
                WebRequest request = new WebRequest(SdkProperties.getAnalyticsUrl(), "POST", headerMap);
                request.setBody(mBody);
                request.makeRequest();

                // Only a 2xx code counts as success; any other code, or any exception, counts as
                // failure.
                if (request.getResponseCode() >= 200 && request.getResponseCode() < 300) {
                    errorInRequest = false;
                } else {
                    errorInRequest = true;
                }

            } catch (Exception e) {
                DeviceLog.exception("AnalyticsBasicOperation::Execute", e);
                errorInRequest = true;
            }

            // The delay doubles before each retry, so starting from 5 the waits run 10, 20, 40,
            // 80, 160 and 320 seconds. That gives six retries and seven posts in all, after which
            // null ends the chain and the body is dropped.
            if (errorInRequest && mRetryCount < 6) {
                mRetryDelay *= 2;
                mRetryCount++;
                return new AnalyticsRetryOperation(this, mRetryDelay);
            } else {
                return null;
            }
        }

    }

}
